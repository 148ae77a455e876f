package com.ixronor.watchnav.mobile.state

import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.OsmPoi
import com.ixronor.watchnav.mobile.model.RoadSpeedSegment
import com.ixronor.watchnav.mobile.net.OverpassScanner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Bộ nhớ tri thức đường **dùng chung** cho mọi tính năng:
 *   - Camera — gộp tuyến đang đi, cửa sổ đường và [OfflineVietnamData] ([mergedPois])
 *   - Giới hạn tốc độ — [speedLimitAt]: ưu tiên Waze offline, rồi mới tới
 *     các đoạn OSM/Overpass (tuyến đang đi + cửa sổ đường)
 */
object RoadKnowledge {

    /** Cửa sổ đường quanh xe (Overpass, bán kính ~1.5km). */
    data class RoadWindow(
        val center: GeoPoint,
        val radiusM: Int,
        val pois: List<OsmPoi>,
        val segments: List<RoadSpeedSegment>,
    )

    private const val WINDOW_RADIUS_M = 1500
    private const val RETRY_AFTER_FAIL_MS = 15_000L

    private val _window = MutableStateFlow<RoadWindow?>(null)
    val window: StateFlow<RoadWindow?> = _window.asStateFlow()

    @Volatile private var fetching = false
    @Volatile private var lastFailMs = 0L

    /** Nạp cửa sổ đường nếu xe đã ra khỏi vùng cached (hoặc chưa có). Đụng
     *  mạng (Overpass) — gọi từ coroutine. */
    suspend fun ensureCovering(pos: GeoPoint) {
        if (fetching) return
        val current = _window.value
        val stillInside = current != null &&
            current.center.distanceToMeters(pos) < current.radiusM * 0.45
        if (stillInside) return
        // After a failed scan, wait 15 s before trying again.
        if (System.currentTimeMillis() - lastFailMs < RETRY_AFTER_FAIL_MS) return
        fetching = true
        try {
            val meta = OverpassScanner.scanAround(pos, WINDOW_RADIUS_M)
            if (meta != null) {
                _window.value = RoadWindow(pos, WINDOW_RADIUS_M, meta.pois, meta.speedSegments)
            } else {
                lastFailMs = System.currentTimeMillis()
            }
        } finally {
            // Cleared in finally so a thrown scan does not block later fetches.
            fetching = false
        }
    }

    /** Xoá cửa sổ đường và mốc lỗi gần nhất. */
    fun reset() {
        _window.value = null
        // Clearing the failure time lets the next call fetch at once.
        lastFailMs = 0L
    }

    /**
     * Camera/điểm nguy hiểm: tuyến đang đi (chế độ có tuyến) + cửa sổ đường +
     * Waze quanh xe ([OfflineVietnamData]). Gộp rồi khử trùng.
     */
    fun mergedPois(route: ActiveRoute?): List<OsmPoi> {
        val fromRoute = route?.pois.orEmpty()
        val fromWindow = _window.value?.pois.orEmpty()
        val pos = NavigationStateHolder.vehiclePoint.value
        val fromWaze = OfflineVietnamData.camerasAround(pos)
        if (fromRoute.isEmpty() && fromWindow.isEmpty() && fromWaze.isEmpty()) return emptyList()
        return OverpassScanner.dedupePois(fromRoute + fromWindow + fromWaze)
    }

    /** Đoạn có giới hạn: tuyến đang đi + cửa sổ đường. */
    fun mergedSegments(route: ActiveRoute?): List<RoadSpeedSegment> {
        val fromRoute = route?.speedSegments.orEmpty()
        val fromWindow = _window.value?.segments.orEmpty()
        return if (fromRoute.isEmpty()) fromWindow else if (fromWindow.isEmpty()) fromRoute else fromRoute + fromWindow
    }

    /**
     * Giới hạn tại vị trí/hướng xe. Có dữ liệu Waze → dùng luôn. Không thì lấy
     * đoạn OSM gần nhất (trong 30m, lệch hướng > 45° bị phạt 25m); điểm tốt
     * nhất vượt 35 → 0.
     */
    fun speedLimitAt(pos: GeoPoint, bearing: Float?, route: ActiveRoute?): Int {
        val waze = OfflineVietnamData.speedLimitAt(pos, bearing)
        if (waze > 0) return waze

        var bestScore = Double.MAX_VALUE
        var osmLimit = 0
        for (seg in mergedSegments(route)) {
            if (seg.maxSpeedKmh <= 0) continue
            for (k in 0 until seg.points.size - 1) {
                val (perp, segBearing) = distanceToSegment(pos, seg.points[k], seg.points[k + 1])
                if (perp > 30.0) continue
                var score = perp
                // A misaligned segment 10 m away scores 35 and still passes; at 12 m it scores 37
                // and is rejected.
                if (bearing != null && angleDiff180(bearing, segBearing) > 45.0f) score += 25.0
                if (score < bestScore) {
                    bestScore = score
                    osmLimit = seg.maxSpeedKmh
                }
            }
        }
        // Unpenalized matches always pass (at most 30); penalized ones only within 10 m.
        return if (bestScore <= 35.0) osmLimit else 0
    }

    // ── Hình học ────────────────────────────────────────────────────────────

    /** Khoảng cách (mét) + hướng (độ) từ [p] tới đoạn [a]-[b]. */
    private fun distanceToSegment(p: GeoPoint, a: GeoPoint, b: GeoPoint): Pair<Double, Float> {
        // Metres per degree of longitude shrink with latitude, e.g. about 103,900 m at 21°.
        val kx = 111_320.0 * cos(Math.toRadians(p.lat))

        val ax = (a.lon - p.lon) * kx
        val ay = (a.lat - p.lat) * 110_540.0
        val bx = (b.lon - p.lon) * kx
        val by = (b.lat - p.lat) * 110_540.0

        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        // Projects the vehicle (origin) onto the segment, clamped so the nearest point stays
        // between a and b; a zero-length segment uses a.
        val t = if (len2 == 0.0) 0.0 else ((-ax * dx + -ay * dy) / len2).coerceIn(0.0, 1.0)
        val cx = ax + t * dx
        val cy = ay + t * dy

        // Compass bearing clockwise from north, in [0, 360).
        val bearing = ((Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0).toFloat()
        return hypot(cx, cy) to bearing
    }

    private fun angleDiff180(a: Float, b: Float): Float {
        // Ignores travel direction: 10° vs 190° gives 0°, 170° vs 10° gives 20°.
        var diff = abs(a - b) % 180f
        if (diff > 90f) diff = 180f - diff
        return diff
    }
}
