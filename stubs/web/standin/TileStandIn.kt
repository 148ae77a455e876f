// Stand-in for the raster map tiles (tile.openstreetmap.org/z/x/y.png, server.arcgisonline.com World_Imagery and
// services.arcgisonline.com World_Transportation …/tile/z/y/x) and the hosted map styles (tiles.openfreemap.org/styles/…,
// served from data/styles/): one plain solid 256×256 PNG per valid tile.
package standin

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.Deflater

class TileStandIn(private val dataDir: File) {

    /** (status, body bytes, content type) for a tile or style request, null when the path is not one. */
    fun answer(host: String, path: String): Triple<Int, ByteArray, String>? {
        osm.matchEntire(path)?.let { m ->
            return tile(m.groupValues[1], m.groupValues[2], m.groupValues[3], OSM_RGBA)
        }
        arcgis.matchEntire(path)?.let { m ->
            val rgba = when {
                m.groupValues[1] == "World_Imagery" && host == "server.arcgisonline.com" -> SATELLITE_RGBA
                m.groupValues[1] == "Reference/World_Transportation" -> TRANSPARENT
                else -> return Triple(404, "Service not found".toByteArray(), "text/plain")
            }
            return tile(m.groupValues[2], m.groupValues[4], m.groupValues[3], rgba) // z / y / x
        }
        styles.matchEntire(path)?.let { m ->
            val f = File(dataDir, "styles/${m.groupValues[1]}.json")
            return if (f.isFile) Triple(200, f.readBytes(), "application/json")
            else Triple(404, "style not found".toByteArray(), "text/plain")
        }
        return null
    }

    private fun tile(zs: String, xs: String, ys: String, rgba: Int): Triple<Int, ByteArray, String> {
        val z = zs.toInt(); val x = xs.toLong(); val y = ys.toLong()
        if (z !in 0..19 || x !in 0 until (1L shl z) || y !in 0 until (1L shl z)) {
            return Triple(404, "Tile out of range".toByteArray(), "text/plain")
        }
        // Every valid tile is the same solid 256×256 PNG, whatever its coordinates, where the real
        // tile servers render the map area.
        return Triple(200, solidPng(256, 256, rgba), "image/png")
    }

    companion object {
        private val osm = Regex("""/(\d{1,2})/(\d+)/(\d+)\.png""")
        private val arcgis = Regex("""/ArcGIS/rest/services/(World_Imagery|Reference/World_Transportation|[^/]+)/MapServer/tile/(\d{1,2})/(\d+)/(\d+)""")
        private val styles = Regex("""/styles/([A-Za-z0-9_-]+)(?:\.json)?""")
        const val OSM_RGBA = 0xF2EFE9FF.toInt()       // map paper
        const val SATELLITE_RGBA = 0x2F4A33FF         // dark green "imagery"
        const val TRANSPARENT = 0x00000000

        /** A PNG of one colour (RGBA 8-bit), written by hand: signature, IHDR, IDAT (zlib), IEND. */
        fun solidPng(w: Int, h: Int, rgba: Int): ByteArray {
            val raw = ByteArray(h * (1 + 4 * w))
            for (row in 0 until h) {
                val base = row * (1 + 4 * w) // filter byte 0 (None) stays 0
                for (col in 0 until w) {
                    val i = base + 1 + 4 * col
                    raw[i] = (rgba ushr 24).toByte(); raw[i + 1] = (rgba ushr 16).toByte()
                    raw[i + 2] = (rgba ushr 8).toByte(); raw[i + 3] = rgba.toByte()
                }
            }
            val deflater = Deflater(9).apply { setInput(raw); finish() }
            val zipped = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            while (!deflater.finished()) zipped.write(buf, 0, deflater.deflate(buf))
            deflater.end()

            val out = ByteArrayOutputStream()
            val data = DataOutputStream(out)
            data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, body: ByteArray) {
                data.writeInt(body.size)
                val tb = type.toByteArray(Charsets.US_ASCII)
                data.write(tb); data.write(body)
                data.writeInt(CRC32().apply { update(tb); update(body) }.value.toInt())
            }
            val ihdr = ByteArrayOutputStream().also { b ->
                DataOutputStream(b).apply { writeInt(w); writeInt(h); writeByte(8); writeByte(6); writeByte(0); writeByte(0); writeByte(0) }
            }.toByteArray()
            chunk("IHDR", ihdr)
            chunk("IDAT", zipped.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}
