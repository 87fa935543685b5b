/*
 * Supplies lazy-list item content by index: the invoke extension on LazyItemScope takes the bitmap
 * at that position in the list it was built with and draws it.
 */
package pl.solrerio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

// Treść pozycji listy miniatur: zaokrąglony obrazek 52 dp.
class ItemImageContent(private val items: List<ImageBitmap>) {
    @Composable
    operator fun LazyItemScope.invoke(idx: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the list's item count must
        // not exceed items.size.
        val img = items[idx]
        // Crop scales the bitmap to fill the square while keeping its aspect ratio and cuts off
        // the overflow; the null description leaves it unannounced by accessibility services.
        Image(bitmap = img, contentDescription = null,
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop)
    }
}
