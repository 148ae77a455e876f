// Stand-in support (web services): small geodesy helpers shared by the stand-in's routing, search and Overpass parts.
package standin

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class Pt(val lat: Double, val lon: Double)

object Geo {
    private const val EARTH_R = 6_371_008.8

    fun dist(a: Pt, b: Pt): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).let { it * it }
        return 2 * EARTH_R * atan2(sqrt(h), sqrt(1 - h))
    }

    /** Initial compass bearing a -> b, 0..360. */
    fun bearing(a: Pt, b: Pt): Double {
        val f1 = Math.toRadians(a.lat); val f2 = Math.toRadians(b.lat)
        val dl = Math.toRadians(b.lon - a.lon)
        val y = sin(dl) * cos(f2)
        val x = cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl)
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /** Signed turn angle from one bearing to the next, in (-180, 180]; positive is to the right. */
    fun turn(before: Double, after: Double): Double {
        var d = (after - before) % 360.0
        if (d > 180) d -= 360.0
        if (d <= -180) d += 360.0
        return d
    }

    // Local plane (metres) around a reference latitude: good enough over a few kilometres.
    private fun xy(p: Pt, refLat: Double): DoubleArray {
        val k = Math.toRadians(1.0) * EARTH_R
        return doubleArrayOf(p.lon * k * cos(Math.toRadians(refLat)), p.lat * k)
    }

    /** Fraction along a->b of the point nearest to p, clamped to 0..1. */
    fun fractionOnSegment(p: Pt, a: Pt, b: Pt): Double {
        val (px, py) = xy(p, p.lat).let { it[0] to it[1] }
        val (ax, ay) = xy(a, p.lat).let { it[0] to it[1] }
        val (bx, by) = xy(b, p.lat).let { it[0] to it[1] }
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        if (len2 == 0.0) return 0.0
        return (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
    }

    fun lerp(a: Pt, b: Pt, t: Double) = Pt(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)

    fun distToSegment(p: Pt, a: Pt, b: Pt): Double = dist(p, lerp(a, b, fractionOnSegment(p, a, b)))

    fun distToPolyline(p: Pt, line: List<Pt>): Double = when (line.size) {
        0 -> Double.MAX_VALUE
        1 -> dist(p, line[0])
        else -> (1 until line.size).minOf { distToSegment(p, line[it - 1], line[it]) }
    }

    /** Smallest distance between two polylines (0 when they cross). */
    fun polylineDistance(u: List<Pt>, v: List<Pt>): Double {
        if (u.size >= 2 && v.size >= 2) {
            for (i in 1 until u.size) for (j in 1 until v.size) {
                if (segmentsCross(u[i - 1], u[i], v[j - 1], v[j])) return 0.0
            }
        }
        return minOf(u.minOf { distToPolyline(it, v) }, v.minOf { distToPolyline(it, u) })
    }

    private fun segmentsCross(a: Pt, b: Pt, c: Pt, d: Pt): Boolean {
        fun orient(p: Pt, q: Pt, r: Pt) = (q.lon - p.lon) * (r.lat - p.lat) - (q.lat - p.lat) * (r.lon - p.lon)
        val o1 = orient(a, b, c); val o2 = orient(a, b, d)
        val o3 = orient(c, d, a); val o4 = orient(c, d, b)
        return o1 * o2 < 0 && o3 * o4 < 0
    }

    /** Lower-case, accents removed (đ -> d), for accent-insensitive matching. */
    fun fold(s: String): String = java.text.Normalizer.normalize(s.lowercase(), java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "").replace('đ', 'd')
}
