package com.ixronor.watchnav.mobile.state

import android.content.Context
import android.util.JsonReader
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.OsmPoi
import com.ixronor.watchnav.shared.HazardType
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Local-first index of "POIs + speed limits" baked inside APK assets.
 *
 * Two bundles live in `assets/offline_map/`:
 *  - `vietnam_cameras.json` — speed/red-light cameras.
 *  - `waze_segments.bin`    — compact binary (WZSG, versions 2 and 3) of
 *    polylines, each tagged with a forward and a backward speed limit so
 *    oneway streets and divided highways resolve correctly.
 */
object OfflineVietnamData {

    // Camera grid cell size in degrees.
    private const val CAM_CELL_DEG = 0.02

    // Segment grid cell size: 0.005° (~550 m of latitude).
    private const val SEG_CELL_E5 = 500   // units of 1/100000°

    private class SegIndex(
        val blob: ByteArray,
        val coordBase: Int,
        val offsets: IntArray,
        val fwd: ByteArray,
        val rev: ByteArray,
        // packCell(cellX, cellY) -> segment ids whose bbox touches that cell
        val grid: HashMap<Int, IntArray>,
    )

    @Volatile private var segIndex: SegIndex? = null
    @Volatile private var camGrid: HashMap<Int, MutableList<OsmPoi>>? = null
    @Volatile private var started = false

    /**
     * Kick the one-shot load off on a background thread. Safe to call from
     * the main thread; failures of either loader are ignored.
     */
    fun ensureLoadedAsync(context: Context) {
        // started is set before loading, so a failed load is never retried in this process.
        if (started) return
        synchronized(this) {
            if (started) return
            started = true
        }
        // The application context stops the loader thread from keeping the caller's context alive.
        val appCtx = context.applicationContext
        Thread {
            // Each index is published whole, in a volatile write, once built. Until then queries
            // return an empty list or 0.
            runCatching { camGrid = loadCameras(appCtx) }
            runCatching { segIndex = loadWazeSegments(appCtx) }
        }.apply { isDaemon = true }.start()
    }

    fun camerasAround(pos: GeoPoint): List<OsmPoi> {
        val g = camGrid ?: return emptyList()
        val cx = floor(pos.lon / CAM_CELL_DEG).toInt()
        val cy = floor(pos.lat / CAM_CELL_DEG).toInt()
        val out = ArrayList<OsmPoi>(32)
        // 3×3 cells cover the 1600 m radius only while a cell's east-west width (0.02° × 111 320 m
        // × cos lat) exceeds 1600 m, i.e. below about 44° latitude.
        for (dx in -1..1) for (dy in -1..1) {
            val key = packCell(cx + dx, cy + dy)
            g[key]?.let { list -> for (poi in list) {
                if (poi.point.distanceToMeters(pos) <= 1600.0) out += poi
            } }
        }
        return out
    }

    /**
     * Returns the best-known speed limit (km/h) from bundled data for the
     * point. When the travel bearing is known the forward or backward limit
     * of the matched segment is chosen accordingly; otherwise the larger of
     * the two is used.
     *
     * Returns 0 when there's no segment nearby or none covers the point.
     */
    fun speedLimitAt(pos: GeoPoint, bearingDeg: Float?): Int {
        val idx = segIndex ?: return 0
        val latE5 = (pos.lat * 100000.0).toInt()
        val lonE5 = (pos.lon * 100000.0).toInt()
        val cx = floorDiv(lonE5, SEG_CELL_E5)
        val cy = floorDiv(latE5, SEG_CELL_E5)
        val cosLat = cos(Math.toRadians(pos.lat))
        // Only the 3×3 neighbourhood around the fix is scanned; decoded
        // points are stored as lat/lng pairs (up to 512).
        val pts = IntArray(1024)
        var bestDist = Double.MAX_VALUE
        var bestLimit = 0
        val seen = HashSet<Int>(32)

        // A match must lie within 30 m, far less than a 500-unit cell. Any such segment touches
        // the fix's cell or a neighbour.
        for (dx in -1..1) for (dy in -1..1) {
            val cands = idx.grid[packCell(cx + dx, cy + dy)] ?: continue
            for (s in cands) {
                // A segment listed in several cells is decoded once.
                if (!seen.add(s)) continue
                val fwdV = idx.fwd[s].toInt() and 0xFF
                val revV = idx.rev[s].toInt() and 0xFF
                if (fwdV == 0 && revV == 0) continue

                val n = decodeSeg(idx, s, pts)
                if (n < 2) continue
                for (i in 0 until n - 1) {
                    val aLat = pts[i * 2] / 100000.0
                    val aLon = pts[i * 2 + 1] / 100000.0
                    val bLat = pts[(i + 1) * 2] / 100000.0
                    val bLon = pts[(i + 1) * 2 + 1] / 100000.0
                    val (d, segBearing) = distanceToSegment(
                        pos.lat, pos.lon, cosLat, aLat, aLon, bLat, bLon,
                    )
                    if (d > 30.0) continue

                    val limit = pickDirectionLimit(fwdV, revV, segBearing, bearingDeg)
                    if (limit <= 0) continue

                    // Penalise segments whose heading differs from the travel
                    // direction by more than 45°, so a parallel carriageway
                    // doesn't win over the one being driven on.
                    var dScore = d
                    // The check is axis-only, so driving a segment against its stored direction is
                    // not penalised. pickDirectionLimit handles direction.
                    if (bearingDeg != null && angleDiff180(bearingDeg, segBearing) > 45f) {
                        dScore += 25.0
                    }
                    if (dScore < bestDist) { bestDist = dScore; bestLimit = limit }
                }
            }
        }
        // With the 25 m penalty, a cross-heading segment can only win when it is within 10 m (10 +
        // 25 = 35). At d = 12 its score is 37, which is rejected.
        return if (bestDist <= 35.0) bestLimit else 0
    }

    /** Picks the direction-correct speed limit for a matched segment. */
    private fun pickDirectionLimit(
        fwd: Int, rev: Int, segBearing: Float, carBearing: Float?,
    ): Int {
        if (carBearing == null) return maxOf(fwd, rev)
        val diff = angleDiff360(carBearing, segBearing)
        // Within 90° of the stored a→b heading counts as forward. A zero limit in the chosen
        // direction falls back to the other one.
        val travelingWithStoredDirection = diff <= 90f
        return when (travelingWithStoredDirection) {
            true -> fwd.takeIf { it > 0 } ?: rev
            else -> rev.takeIf { it > 0 } ?: fwd
        }
    }

    // --- loaders ---

    private fun loadCameras(context: Context): HashMap<Int, MutableList<OsmPoi>> {
        val grid = HashMap<Int, MutableList<OsmPoi>>(2048)
        context.assets.open("offline_map/vietnam_cameras.json").use { stream ->
            val reader = JsonReader(InputStreamReader(stream, StandardCharsets.UTF_8))
            reader.use {
                it.beginObject()
                while (it.hasNext()) {
                    when (it.nextName()) {
                        "cameras" -> {
                            it.beginArray()
                            while (it.hasNext()) {
                                val poi = parseCameraItem(it) ?: continue
                                val cx = floor(poi.point.lon / CAM_CELL_DEG).toInt()
                                val cy = floor(poi.point.lat / CAM_CELL_DEG).toInt()
                                grid.getOrPut(packCell(cx, cy)) { ArrayList(4) } += poi
                            }
                            it.endArray()
                        }
                        else -> it.skipValue()
                    }
                }
                it.endObject()
            }
        }
        return HashMap(grid)
    }

    private fun parseCameraItem(reader: JsonReader): OsmPoi? {
        var lat = Double.NaN
        var lng = Double.NaN
        var name = ""
        var type = ""
        var focus = ""
        var speedLimit: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "lat" -> lat = reader.nextDouble()
                "lng" -> lng = reader.nextDouble()
                "name" -> name = reader.nextString()
                "type" -> type = reader.nextString()
                "focus" -> focus = reader.nextString()
                "speed_limit" -> speedLimit = reader.nextInt()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // NaN marks a missing coordinate. Such items are dropped.
        if (lat.isNaN() || lng.isNaN()) return null

        val hazard = when {
            // Red-light is tested first, so a type naming both kinds counts as a red-light camera.
            // Items matching neither are dropped.
            focus == "red_light" || type.contains("red_light") -> HazardType.RED_LIGHT_CAMERA
            focus == "speed" || type.contains("speed") ||
                focus == "violations" || type.contains("camera") -> HazardType.SPEED_CAMERA
            else -> return null
        }
        val label = when {
            name.isNotBlank() -> name
            hazard == HazardType.RED_LIGHT_CAMERA -> "Cam đèn đỏ"
            else -> "Cam phạt nguội"
        }
        return OsmPoi(
            hazard,
            GeoPoint(lat, lng),
            speedLimit,
            label,
        )
    }

    private fun loadWazeSegments(context: Context): SegIndex? {
        val blob = context.assets.open("offline_map/waze_segments.bin").use { it.readBytes() }
        // Blobs under 40 bytes are rejected before the version is read, including v2 blobs whose
        // header is 36 bytes.
        if (blob.size < 40) return null
        if (blob[0] != 'W'.code.toByte() || blob[1] != 'Z'.code.toByte() ||
            blob[2] != 'S'.code.toByte() || blob[3] != 'G'.code.toByte()
        ) return null
        val bb = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        val ver = bb.getInt(4)
        val nCoordB = bb.getInt(12)
        val nSegs = bb.getInt(16)

        // v3 header is 40 bytes, v2 is 36. Everything downstream shifts
        // accordingly, so compute the offsets once and keep one code path.
        val hdrSize = when (ver) {
            3 -> 40
            2 -> 36
            else -> return null
        }
        // Layout after the header: (nSegs + 1) Int offsets relative to coordBase, then nCoordB
        // varint bytes, then nSegs forward limits, then nSegs backward limits. Segment s spans
        // offsets[s] until offsets[s + 1].
        var off = hdrSize
        val offsets = IntArray(nSegs + 1)
        bb.position(off)
        // The Int view takes the buffer's byte order at creation, so the offsets are read
        // little-endian.
        bb.asIntBuffer().get(offsets)
        off += (nSegs + 1) * 4
        val coordBase = off
        off += nCoordB
        val fwd = ByteArray(nSegs)
        System.arraycopy(blob, off, fwd, 0, nSegs)
        off += nSegs
        val rev = ByteArray(nSegs)
        System.arraycopy(blob, off, rev, 0, nSegs)

        // Build the spatial grid. Preliminary pass without grid so decodeSeg
        // can run before we have the index object built.
        val tmpGrid = HashMap<Int, MutableList<Int>>(16384)
        val pts = IntArray(1024)
        // decodeSeg reads only blob, coordBase and offsets, so an empty grid is enough here.
        val tempIdx = SegIndex(blob, coordBase, offsets, fwd, rev, hashMapOf())
        for (s in 0 until nSegs) {
            // Skip segments with no limit at all in either direction —
            // there is no point paying the grid overhead for them.
            if ((fwd[s].toInt() and 0xFF) == 0 && (rev[s].toInt() and 0xFF) == 0) continue
            val n = decodeSeg(tempIdx, s, pts)
            if (n < 2) continue
            var minLat = Int.MAX_VALUE; var maxLat = Int.MIN_VALUE
            var minLng = Int.MAX_VALUE; var maxLng = Int.MIN_VALUE
            for (i in 0 until n) {
                val la = pts[i * 2]; val lo = pts[i * 2 + 1]
                if (la < minLat) minLat = la
                if (la > maxLat) maxLat = la
                if (lo < minLng) minLng = lo
                if (lo > maxLng) maxLng = lo
            }
            val cx0 = floorDiv(minLng, SEG_CELL_E5)
            val cx1 = floorDiv(maxLng, SEG_CELL_E5)
            val cy0 = floorDiv(minLat, SEG_CELL_E5)
            val cy1 = floorDiv(maxLat, SEG_CELL_E5)
            // The segment is registered in every cell of its bounding box, including cells it
            // never crosses. The 30 m distance test discards those.
            for (cx in cx0..cx1) for (cy in cy0..cy1) {
                tmpGrid.getOrPut(packCell(cx, cy)) { ArrayList(4) } += s
            }
        }
        val compactGrid = HashMap<Int, IntArray>(tmpGrid.size)
        for ((k, v) in tmpGrid) compactGrid[k] = v.toIntArray()
        return SegIndex(blob, coordBase, offsets, fwd, rev, compactGrid)
    }

    private fun decodeSeg(idx: SegIndex, s: Int, outPts: IntArray): Int {
        var a = idx.coordBase + idx.offsets[s]
        val z = idx.coordBase + idx.offsets[s + 1]
        val b = idx.blob
        var lat = 0; var lng = 0; var n = 0
        val maxPairs = outPts.size / 2
        // Decoding stops after outPts.size / 2 pairs (512 here), so points past that are dropped
        // from both the grid bbox and the distance match.
        while (a < z && n < maxPairs) {
            // varint lat + varint lng back-to-back (zigzag-encoded deltas).
            var raw = 0; var shift = 0
            // LEB128-style varint: 7 bits per byte, low bits first, high bit means more follow.
            // Reaching z mid-varint leaves the partial value.
            while (a < z) {
                val by = b[a++].toInt() and 0xFF
                raw = raw or ((by and 0x7F) shl shift)
                if (by < 0x80) break
                shift += 7
            }
            // Zigzag decode: raw 3 gives -2, raw 4 gives 2, raw 5 gives -3.
            val dLat = (raw ushr 1) xor -(raw and 1)

            raw = 0; shift = 0
            while (a < z) {
                val by = b[a++].toInt() and 0xFF
                raw = raw or ((by and 0x7F) shl shift)
                if (by < 0x80) break
                shift += 7
            }
            val dLng = (raw ushr 1) xor -(raw and 1)

            // The first pair is absolute E5 lat/lng. Each later pair is a delta from the previous
            // point.
            lat = if (n == 0) dLat else lat + dLat
            lng = if (n == 0) dLng else lng + dLng
            outPts[n * 2] = lat
            outPts[n * 2 + 1] = lng
            n++
        }
        return n
    }

    /** Returns the distance in metres from pLat/pLon to the segment a–b
     *  plus the segment's heading (0-360) from a to b. */
    private fun distanceToSegment(
        pLat: Double, pLon: Double,
        cosLat: Double,
        aLat: Double, aLon: Double, bLat: Double, bLon: Double,
    ): Pair<Double, Float> {
        // Equirectangular metres per degree. The query latitude's cosine is used for every
        // segment, which is accurate at this short range.
        val kx = 111_320.0 * cosLat
        val ky = 110_540.0
        val ax = (aLon - pLon) * kx
        val ay = (aLat - pLat) * ky
        val bx = (bLon - pLon) * kx
        val by = (bLat - pLat) * ky
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        // The point sits at the origin, so t is its projection onto a→b, clamped to the segment. A
        // zero-length segment measures the distance to a.
        val t = if (len2 == 0.0) 0.0 else ((-ax * dx) + (-ay * dy)) / len2
        val tc = min(1.0, max(0.0, t))
        val cx = ax + tc * dx
        val cy = ay + tc * dy
        // Compass bearing of the segment from a to b: atan2(east, north).
        val bearing = ((Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0).toFloat()
        return hypot(cx, cy) to bearing
    }

    private fun angleDiff180(a: Float, b: Float): Float {
        // Opposite headings compare as equal. angleDiff180(10, 190) = 0, and angleDiff180(350, 10)
        // = 20.
        val d = kotlin.math.abs(a - b) % 180f
        return if (d > 90f) 180f - d else d
    }

    private fun angleDiff360(a: Float, b: Float): Float {
        val d = kotlin.math.abs(a - b) % 360f
        return if (d > 180f) 360f - d else d
    }

    /**
     * Each axis keeps only its low 16 bits, with cx in the high half. For example, packCell(-1, 2)
     * = 0xFFFF0002. Cells 65536 apart on one axis collide, so a bucket can hold far-away entries,
     * and callers filter by distance anyway.
     */
    private fun packCell(cx: Int, cy: Int): Int =
        (cx and 0xFFFF shl 16) or (cy and 0xFFFF)

    // Integer floor division (rounds toward negative infinity).
    private fun floorDiv(x: Int, y: Int): Int {
        val q = x / y
        // Plain Int division truncates toward zero. Here floorDiv(-1, 500) = -1 where -1 / 500 =
        // 0, so negative coordinates don't share cell 0 with positive ones.
        if ((x xor y) < 0 && q * y != x) return q - 1
        return q
    }
}
