/*
 * Stand-in for the orthophoto tile service that offline maps download from (the Geoportal ORTO
 * service: WMTS tiles of EPSG:3857 and EPSG:2180, WMS GetMap), served by the team-server stand-in
 * under the same paths. The app reaches it through the `solrerio.orto` setting (OfflineMaps.BASE),
 * set to [base]; its default is the real host, which no run or test calls. Each request gets a plain
 * generated JPEG of the asked size: one colour from the tile's column and row (WMS: from its box),
 * so neighbouring tiles differ. No aerial imagery.
 */
package pl.solrerio.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object OrtoRoutes {
    private const val PATH = "/wss/service/PZGIK/ORTO/"

    /** The address the app's `solrerio.orto` setting takes for this server. */
    fun base(s: TeamServer) = s.url + PATH

    fun routes(s: TeamServer) {
        s.get(PATH + "WMTS/StandardResolution", auth = false) { r ->
            if (r.query["REQUEST"] != "GetTile") return@get r.error(400, "REQUEST")
            // TILEMATRIX is "EPSG:3857:15" or "15"; the EPSG:2180 grid has 512 px tiles
            val z = r.query["TILEMATRIX"]?.substringAfterLast(':')?.toIntOrNull()
            val row = r.query["TILEROW"]?.toIntOrNull()
            val col = r.query["TILECOL"]?.toIntOrNull()
            if (z == null || row == null || col == null || row < 0 || col < 0) return@get r.error(400, "TILEMATRIX/TILEROW/TILECOL")
            val size = if (r.query["TILEMATRIXSET"] == "EPSG:2180") 512 else 256
            jpeg(size, size, col * 40 + z, row * 40 + z, z * 12)
        }
        s.get(PATH + "WMS/StandardResolution", auth = false) { r ->
            val box = r.query["BBOX"]?.split(',')?.mapNotNull { it.toDoubleOrNull() }
            val w = r.query["WIDTH"]?.toIntOrNull()
            val h = r.query["HEIGHT"]?.toIntOrNull()
            if (r.query["REQUEST"] != "GetMap" || box?.size != 4 || w == null || h == null) return@get r.error(400, "GetMap BBOX/WIDTH/HEIGHT")
            jpeg(w, h, (box[0] / 1000).toInt(), (box[1] / 1000).toInt(), 128)
        }
    }

    private fun jpeg(w: Int, h: Int, red: Int, green: Int, blue: Int): Resp {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val rgb = (red.mod(256) shl 16) or (green.mod(256) shl 8) or blue.mod(256)
        for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "jpg", out)
        return Resp(200, "", "image/jpeg", out.toByteArray())
    }
}
