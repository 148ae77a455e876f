/*
 * Draws a white turn arrow for the current maneuver, sized from the shorter side of the view so it
 * fits a square or round screen. Setting maneuver triggers a redraw, and onDraw picks one shape
 * per case: a post with a dot for arrival, a hooked line for a U-turn, a ring with an exit for a
 * roundabout, or a stem bent by angleOf for everything else. The one Path field is shared with
 * drawHead, which resets it, so each shape's path must be drawn before drawHead is called.
 */
package com.ixronor.watchnav.wear

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.ixronor.watchnav.shared.ManeuverType
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Mũi tên chỉ hướng cho một ManeuverType, vẽ bằng Canvas. */
class ManeuverArrowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    var maneuver: ManeuverType = ManeuverType.STRAIGHT
        set(value) {
            // Assigning the same maneuver again causes no invalidate, so repeated equal updates do
            // not trigger redraws.
            if (field == value) return
            field = value
            invalidate()
        }

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // s is the side of the largest centered square, and every size below is a fraction of it:
        // with s = 200 the stroke is 20 px, the stem starts 80 px below the center and bends 10 px
        // below it.
        val s = min(width, height).toFloat()
        // Before layout the view has zero size, so there is nothing to draw.
        if (s <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        stroke.strokeWidth = s * 0.1f
        val bottom = cy + s * 0.4f
        val mid = cy + s * 0.05f
        val len = s * 0.35f
        // The path is a reused field, so the previous frame's shape must be cleared first.
        path.reset()
        when (maneuver) {
            ManeuverType.ARRIVE -> {
                // Điểm đến: chấm tròn trên cột.
                canvas.drawLine(cx, bottom, cx, cy, stroke)
                canvas.drawCircle(cx, cy - s * 0.15f, s * 0.18f, fill)
            }
            ManeuverType.UTURN -> {
                val r = s * 0.15f
                path.moveTo(cx + r, bottom)
                path.lineTo(cx + r, cy - s * 0.1f)
                // The arc starts at angle 0 of its oval, which is exactly where the right leg
                // ends. The -180 degree sweep then goes over the top to the left side, so the line
                // runs up, over and back down. The head at 180 degrees points downwards below the
                // left leg.
                path.arcTo(cx - r, cy - s * 0.1f - r, cx + r, cy - s * 0.1f + r, 0f, -180f, false)
                path.lineTo(cx - r, cy + s * 0.1f)
                canvas.drawPath(path, stroke)
                drawHead(canvas, cx - r, cy + s * 0.2f, 180f, s)
            }
            ManeuverType.ROUNDABOUT -> {
                val r = s * 0.16f
                canvas.drawCircle(cx, cy, r, stroke)
                canvas.drawLine(cx, bottom, cx, cy + r, stroke)
                // 0.7 is roughly cos 45°, so (ex, ey) sits about on the ring at its upper right.
                // The exit line and the 45 degree head continue outward from there.
                val ex = cx + r * 0.7f
                val ey = cy - r * 0.7f
                canvas.drawLine(ex, ey, ex + s * 0.15f, ey - s * 0.15f, stroke)
                drawHead(canvas, ex + s * 0.2f, ey - s * 0.2f, 45f, s)
            }
            else -> {
                // Cột thẳng rồi bẻ theo góc của hướng rẽ (0 = thẳng, dương = phải).
                val deg = angleOf(maneuver)
                // Angles are clockwise from straight up, so sin gives the sideways offset and cos
                // the upward one. For example, -90 gives ex = cx - len and ey = mid, a flat line
                // to the left, while 135 points down and to the right.
                val rad = Math.toRadians(deg.toDouble())
                val ex = cx + (len * sin(rad)).toFloat()
                val ey = mid - (len * cos(rad)).toFloat()
                path.moveTo(cx, bottom)
                path.lineTo(cx, mid)
                path.lineTo(ex, ey)
                canvas.drawPath(path, stroke)
                // Rotating the head by the same angle lines it up with the last segment.
                drawHead(canvas, ex, ey, deg, s)
            }
        }
    }

    /** Đầu mũi tên tại (x, y), hướng theo góc deg (0 = lên trên). */
    private fun drawHead(canvas: Canvas, x: Float, y: Float, deg: Float, s: Float) {
        val h = s * 0.18f
        // The head is built pointing up around (x, y) and turned by rotating the canvas. restore
        // keeps that rotation from leaking into later drawing.
        canvas.save()
        canvas.rotate(deg, x, y)
        path.reset()
        // The triangle's tip is 0.6h above (x, y), and its base is 0.5h below it and 1.4h wide.
        path.moveTo(x, y - h * 0.6f)
        path.lineTo(x - h * 0.7f, y + h * 0.5f)
        path.lineTo(x + h * 0.7f, y + h * 0.5f)
        path.close()
        canvas.drawPath(path, fill)
        canvas.restore()
    }

    /**
     * Every maneuver not listed, STRAIGHT among them, gets 0 and is drawn pointing straight ahead.
     */
    private fun angleOf(m: ManeuverType): Float = when (m) {
        ManeuverType.TURN_LEFT -> -90f
        ManeuverType.TURN_RIGHT -> 90f
        ManeuverType.SLIGHT_LEFT -> -45f
        ManeuverType.SLIGHT_RIGHT -> 45f
        ManeuverType.SHARP_LEFT -> -135f
        ManeuverType.SHARP_RIGHT -> 135f
        else -> 0f
    }
}
