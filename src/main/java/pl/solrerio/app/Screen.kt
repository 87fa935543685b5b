package pl.solrerio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz

/**
 * Ekrany aplikacji: [name] to klucz (trafia m.in. do zgłoszeń), [title] – nagłówek na belce.
 * Ekran z [icon] jest zakładką dolnego paska; pozostałe otwiera „Więcej" albo sygnał z powiadomienia.
 * Nowy ekran: wpis tutaj i gałąź w ScreenContent (SolreRioApp.kt).
 */
enum class Screen(val title: String, val icon: Any? = null) {
    Trips("Przejazdy", R.drawable.ic_car),
    Places("Lokalizacje", R.drawable.ic_place),
    Plan("Plan dnia", R.drawable.ic_schedule),
    Tasks("Zadania", R.drawable.ic_flag),
    More("Więcej", Icons.Filled.MoreHoriz),
    Mileage("Kilometrówka"),
    Vehicles("Pojazdy"),
    Feedback("Zgłoszenia"),
    Notes("Notatki"),
    Camera("Aparat"),
    Teams("Zespoły"),
    Server("Mapa serwera"),
    Users("Użytkownicy"),
    Archive("Archiwum"),
    Import("Import śladów"),
    Duties("Dyżury"),
    Trash("Kosz"),
    Privacy("Prywatność i konto"),
    Log("Dziennik zdarzeń");

    val tab get() = icon != null
}
