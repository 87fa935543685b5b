/*
 * Fills the tile map from an offline map pack: for each wanted tile it takes the tile or its
 * nearest stored ancestor from the LRU cache or disk, records keys with no usable file, and
 * publishes both to Compose state maps; past 120 tiles, those unrelated to the wanted set are
 * dropped.
 */
package pl.solrerio.app

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadOfflineTiles(
    tiles: SnapshotStateMap<String, ImageBitmap>,
    missing: SnapshotStateMap<String, Boolean>,
    want: List<Triple<Int, Int, Int>>,
    minZ: Double,
    cache: LruCache<String, ImageBitmap>,
    ctx: Context,
    pack: OfflineMaps.Pack,
) {
    // Skan kafli + decodeFile -> IO. Trafienia bierz z LruCache, brakujace
    // dekoduj z pliku offline (fallback do nadrzednych). Zalej wyniki dopiero po powrocie z IO.
    val curTiles = tiles.keys.toSet()
    // The state keys are copied to plain sets before switching threads, so the IO block reads only
    // these copies.
    val curMissing = missing.keys.toSet()
    val (fresh, newMissing) = withContext(Dispatchers.IO) {
        val toAdd = LinkedHashMap<String, ImageBitmap>()
        val missNow = LinkedHashSet<String>()
        for ((zi, tx, ty) in want) {
            var x = tx; var y = ty; var z = zi
            // Each step halves x and y and lowers z, so 5/10/7 falls back to 4/5/3, then 3/2/1,
            // stopping below minZ.
            while (z >= minZ.toInt()) {
                val k = "$z/$x/$y"
                if (k in curTiles || toAdd.containsKey(k)) { break } // juz narysowane/swiezo dodane
                // Keys known to be missing skip cache and disk, but the walk still moves on to the
                // parent.
                if (k !in curMissing && k !in missNow) {
                    val cached = cache[k] ?: run {
                        val f = OfflineMaps.tileFile(ctx, pack.placeId, z, x, y)
                        if (f.isFile) runCatching { BitmapFactory.decodeFile(f.path)?.asImageBitmap() }.getOrNull() else null
                    }
                    // A found bitmap is put back into the cache and ends the walk for this tile.
                    if (cached != null) { cache.put(k, cached); toAdd[k] = cached; break }
                    missNow.add(k)
                }
                x = x shr 1; y = y shr 1; z--
            }
        }
        toAdd to missNow
    }
    if (newMissing.isNotEmpty()) missing.putAll(newMissing.associateWith { true })
    if (fresh.isNotEmpty()) tiles.putAll(fresh)
    // Ucinaj dopiero powyzej 120 kafli; zostaw kafle z want i ich 6 poziomow nadrzednych, reszte wyrzuc.
    if (tiles.size > 120) {
        val keep = HashSet<String>()
        for ((cz0, cx0, cy0) in want) {
            var cx = cx0; var cy = cy0; var cz = cz0
            // Only tiles is trimmed here; the missing map is never pruned.
            repeat(7) {
                keep.add("$cz/$cx/$cy")
                cx = cx shr 1; cy = cy shr 1; cz--
            }
        }
        // A copy of the keys is iterated, so removing entries does not disturb the loop.
        for (k in ArrayList(tiles.keys)) if (k !in keep) tiles.remove(k)
    }
}
