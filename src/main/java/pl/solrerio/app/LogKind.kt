package pl.solrerio.app

import androidx.compose.ui.graphics.Color

// Kategoria wpisu dziennika z przypisanym kolorem.
enum class LogKind(val color: Color) {
    /**
     * Colors are 0xAARRGGBB with alpha FF, so every category color is fully opaque.
     */
    Error(Color(0xFFE53935)),      // red
    Recording(Color(0xFF2E9E5B)),  // green
    Bluetooth(Color(0xFF1E88E5)),  // blue
    Sensors(Color(0xFF8E24AA)),    // purple
    Gps(Color(0xFFF59E0B)),        // amber
    Upload(Color(0xFF00897B)),     // teal
    Field(Color(0xFFFF7A1A)),      // orange
    Update(Color(0xFF6D7F95)),     // blue-grey
    Weather(Color(0xFFFDD835)),    // yellow
    Other(Color(0xFF9E9E9E))       // grey
}
