/*
 * Renders 390×390 heading-up watch map frames, either by adding hazard badges and a vehicle marker
 * to a map snapshot, or by drawing a full fallback frame from cached tiles or known road segments
 * plus the active route. Both paths project every geographic point through projectToWatchScreen,
 * with the vehicle anchored just above centre and the scale set by viewWidthMeters. Bitmap badges
 * exist only after init has run; without them, drawPoiBadge draws vector shapes for camera and
 * traffic-light types only. compressToWebp then turns a finished frame into bytes.
 */
package com.ixronor.watchnav.mobile.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import androidx.core.content.ContextCompat
import com.ixronor.watchnav.mobile.R
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.state.RoadKnowledge
import com.ixronor.watchnav.shared.HazardType
import java.io.ByteArrayOutputStream
import kotlin.math.cos
import kotlin.math.sin

object WatchCropGenerator {
    const val FRAME_SIZE = 390
    /**
     * Ground width shown across the frame; metersPerPixel is derived from it, e.g. 600 m / 390 px
     * ≈ 1.54 m per pixel. It is read on every projection, so a change during a render affects
     * points projected after it.
     */
    @Volatile var viewWidthMeters = 600.0
    /**
     * Written by renderPocketFallbackCrop with whether tile drawing succeeded for the latest
     * fallback frame.
     */
    @Volatile var lastRenderHadTiles = false

    /**
     * Filled once by init, keyed by hazard type; drawPoiBadge uses the WAZE_HAZARD entry for any
     * type not present here.
     */
    private val poiIconBitmaps = HashMap<HazardType, Bitmap>()
    @Volatile private var badgesReady = false

    fun init(context: Context) {
        // Once all badges exist (the flag is set last), this returns without taking the lock. The
        // second check inside the lock means concurrent first callers build them only once.
        if (badgesReady) return
        synchronized(poiIconBitmaps) {
            if (badgesReady) return
            val appCtx = context.applicationContext
            
            poiIconBitmaps[HazardType.RED_LIGHT_CAMERA] = buildBadgeBitmap(appCtx, R.drawable.ic_hazard_red_light_camera, Color.parseColor("#EF4444"))
            poiIconBitmaps[HazardType.SPEED_CAMERA] = buildBadgeBitmap(appCtx, R.drawable.ic_hazard_speed_camera, Color.parseColor("#EF4444"))
            poiIconBitmaps[HazardType.TRAFFIC_LIGHT] = buildBadgeBitmap(appCtx, R.drawable.ic_hazard_traffic_light, Color.parseColor("#0F172A"))
            poiIconBitmaps[HazardType.WAZE_POLICE] = buildBadgeBitmap(appCtx, R.drawable.ic_hazard_police, Color.parseColor("#2563EB"))
            poiIconBitmaps[HazardType.WAZE_HAZARD] = buildBadgeBitmap(appCtx, R.drawable.ic_hazard_warning, Color.parseColor("#F59E0B"))
            badgesReady = true
        }
    }

    /**
     * Makes a 26 px badge: a white disc with a coloured ring and the icon inset 5 px per side
     * (16×16). The radius 13 − 1.5 = 11.5 keeps the 2.2 px stroke, which extends 1.1 px outward,
     * inside the bitmap. If the drawable cannot be loaded, the badge is just the ringed disc.
     */
    private fun buildBadgeBitmap(context: Context, drawableRes: Int, borderColor: Int): Bitmap {
        val size = 26
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val r = (size / 2f) - 1.5f

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = borderColor; style = Paint.Style.STROKE; strokeWidth = 2.2f }
        canvas.drawCircle(size / 2f, size / 2f, r, fillPaint)
        canvas.drawCircle(size / 2f, size / 2f, r, borderPaint)

        val drawable = ContextCompat.getDrawable(context, drawableRes)
        drawable?.let {
            val inset = 5
            it.setBounds(inset, inset, size - inset, size - inset)
            it.draw(canvas)
        }
        return bmp
    }

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0D1520") }
    private val ring100mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1D2D44"); style = Paint.Style.STROKE; strokeWidth = 1.5f }
    private val gridRoadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#283952"); style = Paint.Style.STROKE; strokeWidth = 12f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val routeBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#185ABC"); style = Paint.Style.STROKE; strokeWidth = 16f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val routeCorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4285F4"); style = Paint.Style.STROKE; strokeWidth = 10f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val puckHaloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#444285F4"); style = Paint.Style.FILL }
    private val puckFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1A73E8"); style = Paint.Style.FILL }
    private val puckStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3.5f }
    private val chevronPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }

    /**
     * Recomputed on each access, so it always follows the current viewWidthMeters.
     */
    private val metersPerPixel: Double get() = viewWidthMeters / FRAME_SIZE

    /**
     * Frames of any other size are rescaled to 390×390 first. WEBP_LOSSY exists only from API 30;
     * older devices use the deprecated WEBP format. The 18,000-byte buffer is only an initial
     * capacity and grows if needed.
     */
    fun compressToWebp(bitmap: Bitmap, quality: Int = 84): ByteArray {
        val safeBitmap = if (bitmap.width == FRAME_SIZE && bitmap.height == FRAME_SIZE) bitmap else Bitmap.createScaledBitmap(bitmap, FRAME_SIZE, FRAME_SIZE, true)
        val output = ByteArrayOutputStream(18_000)
        val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        safeBitmap.compress(format, quality, output)
        return output.toByteArray()
    }

    fun decorateMapLibreSnapshot(
        rawSnapshot: Bitmap,
        center: GeoPoint,
        bearingDeg: Float,
        route: ActiveRoute?
    ): Bitmap {
        // The copy yields a mutable ARGB_8888 bitmap that Canvas can draw on, so the caller's
        // snapshot is never painted over.
        val bmp = Bitmap.createScaledBitmap(rawSnapshot, FRAME_SIZE, FRAME_SIZE, true).copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bmp)
        val anchorX = FRAME_SIZE / 2f
        // 0.48 × 390 = 187.2 px, so the vehicle sits slightly above centre.
        val anchorY = FRAME_SIZE * 0.48f

        // Draw hazard POI badges that fall inside the visible area
        RoadKnowledge.mergedPois(route).forEach { poi ->
            val (px, py) = projectToWatchScreen(center, poi.point, bearingDeg, anchorX, anchorY)
            // The 14 px margin keeps a 26 px badge (half-width 13) fully inside the frame. The
            // lower limit 0.625 × 390 = 243.75 px drops badges more than about 56 px below the
            // anchor, roughly 87 m behind the vehicle at the default 600 m width.
            if (px in 14f..(FRAME_SIZE - 14f) && py in 14f..(FRAME_SIZE.toFloat() * 0.625f)) {
                drawPoiBadge(canvas, px, py, poi.type)
            }
        }

        // Drawn last so the marker stays on top of any badge at the anchor.
        drawVehiclePuck(canvas, anchorX, anchorY)
        return bmp
    }

    fun renderPocketFallbackCrop(
        center: GeoPoint,
        bearingDeg: Float,
        route: ActiveRoute?
    ): Bitmap {
        val bmp = Bitmap.createBitmap(FRAME_SIZE, FRAME_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Painting the background first leaves a dark base wherever no tiles or roads are drawn.
        canvas.drawRect(0f, 0f, FRAME_SIZE.toFloat(), FRAME_SIZE.toFloat(), bgPaint)

        val anchorX = FRAME_SIZE / 2f
        val anchorY = FRAME_SIZE * 0.48f

        // Tiles receive the same anchor, heading and scale as the overlays below, which lets route
        // and badges line up with them.
        val drewTiles = WatchTileCache.drawRealMapTiles(canvas, center, bearingDeg, anchorX, anchorY, metersPerPixel, NavigationStateHolder.mapTheme.value)
        lastRenderHadTiles = drewTiles
        // Known road segments are drawn only when tiles failed. Segments with fewer than two
        // points are skipped because they cannot form a line.
        if (!drewTiles) {
            RoadKnowledge.mergedSegments(route).forEach { seg ->
                if (seg.points.size >= 2) {
                    val path = Path()
                    seg.points.forEachIndexed { index, pt ->
                        val (px, py) = projectToWatchScreen(center, pt, bearingDeg, anchorX, anchorY)
                        if (index == 0) path.moveTo(px, py) else path.lineTo(px, py)
                    }
                    canvas.drawPath(path, gridRoadPaint)
                }
            }
        }

        // A null route or geometry counts as 0 points, so the !! below is reached only when at
        // least two points exist.
        if (route?.geometry?.size ?: 0 >= 2) {
            val routePath = Path()
            var started = false
            route!!.geometry.forEach { pt ->
                val (px, py) = projectToWatchScreen(center, pt, bearingDeg, anchorX, anchorY)
                if (!started) { routePath.moveTo(px, py); started = true } else routePath.lineTo(px, py)
            }
            // Drawing the 16 px border before the 10 px core leaves a 3 px outline on each side of
            // the route.
            canvas.drawPath(routePath, routeBorderPaint)
            canvas.drawPath(routePath, routeCorePaint)
        }

        // Drawn after the roads and route so badges sit above them, with the same visibility
        // limits as in decorateMapLibreSnapshot.
        RoadKnowledge.mergedPois(route).forEach { poi ->
            val (px, py) = projectToWatchScreen(center, poi.point, bearingDeg, anchorX, anchorY)
            if (px in 14f..(FRAME_SIZE - 14f) && py in 14f..(FRAME_SIZE.toFloat() * 0.625f)) {
                drawPoiBadge(canvas, px, py, poi.type)
            }
        }

        drawVehiclePuck(canvas, anchorX, anchorY)
        return bmp
    }

    /**
     * Converts degree offsets to metres with a flat-earth approximation, where longitude metres
     * shrink by cos(latitude), then rotates them so the heading points up. For example, at heading
     * 90° a point 100 m east gives rotX = 0 and rotY = 100, which lands about 65 px above the
     * anchor at 1.54 m/px. Screen Y is subtracted because canvas Y grows downward.
     */
    private fun projectToWatchScreen(origin: GeoPoint, target: GeoPoint, headingDeg: Float, anchorX: Float, anchorY: Float): Pair<Float, Float> {
        val latRad = Math.toRadians(origin.lat)
        val lonScale = 111_320.0 * cos(latRad)
        val latScale = 110_540.0
        val dxEastMeters = (target.lon - origin.lon) * lonScale
        val dyNorthMeters = (target.lat - origin.lat) * latScale
        val rad = Math.toRadians(headingDeg.toDouble())
        val rotX = dxEastMeters * cos(rad) - dyNorthMeters * sin(rad)
        val rotY = dxEastMeters * sin(rad) + dyNorthMeters * cos(rad)
        val screenX = (anchorX + (rotX / metersPerPixel)).toFloat()
        val screenY = (anchorY - (rotY / metersPerPixel)).toFloat()
        return screenX to screenY
    }

    private fun drawPoiBadge(canvas: Canvas, x: Float, y: Float, type: HazardType) {
        // bmp is null only when init has not run, because the WAZE_HAZARD entry then does not
        // exist.
        val bmp = poiIconBitmaps[type] ?: poiIconBitmaps[HazardType.WAZE_HAZARD]
        if (bmp != null) {
            canvas.drawBitmap(bmp, x - bmp.width / 2f, y - bmp.height / 2f, null)
        } else {
            // Vector fallback covers camera and traffic-light types only; every other type draws
            // nothing here. New paints are created on each call.
            if (type == HazardType.RED_LIGHT_CAMERA || type == HazardType.SPEED_CAMERA) {
                val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#DC2626") }
                val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2.5f }
                canvas.drawCircle(x, y, 12f, bg); canvas.drawCircle(x, y, 12f, border)
                val camLens = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
                canvas.drawCircle(x, y, 5f, camLens)
            } else if (type == HazardType.TRAFFIC_LIGHT) {
                val box = RectF(x - 7.5f, y - 15f, x + 7.5f, y + 15f)
                val housing = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0F172A") }
                val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 1.6f }
                canvas.drawRoundRect(box, 4f, 4f, housing); canvas.drawRoundRect(box, 4f, 4f, stroke)
                val lightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                lightPaint.color = Color.parseColor("#EF4444"); canvas.drawCircle(x, y - 8.0f, 3.2f, lightPaint)
                lightPaint.color = Color.parseColor("#F59E0B"); canvas.drawCircle(x, y, 3.2f, lightPaint)
                lightPaint.color = Color.parseColor("#22C55E"); canvas.drawCircle(x, y + 8.0f, 3.2f, lightPaint)
            }
        }
    }

    /**
     * Layers a translucent 19 px halo, a 13 px blue disc with a white ring, and a white chevron
     * whose tip points up, matching the heading-up projection.
     */
    private fun drawVehiclePuck(canvas: Canvas, x: Float, y: Float) {
        canvas.drawCircle(x, y, 19f, puckHaloPaint)
        canvas.drawCircle(x, y, 13f, puckFillPaint)
        canvas.drawCircle(x, y, 13f, puckStrokePaint)
        val arrow = Path().apply { moveTo(x, y - 7.5f); lineTo(x - 6f, y + 5.8f); lineTo(x, y + 2.8f); lineTo(x + 6f, y + 5.8f); close() }
        canvas.drawPath(arrow, chevronPaint)
    }
}
