/*
 * Paints black over everything outside the largest circle centered in the view, leaving that
 * circle see-through. The mask path is rebuilt only when the size changes, and onDraw just fills
 * it.
 */
package com.ixronor.watchnav.wear

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/** Tô đen phần nằm ngoài vòng tròn mặt đồng hồ (viền bezel). */
class RoundBezelMaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    /**
     * With even-odd filling, the area covered by both the rectangle and the circle counts as
     * outside, so the circle becomes a hole.
     */
    private val path = Path().apply { fillType = Path.FillType.EVEN_ODD }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        path.reset()
        path.addRect(0f, 0f, w.toFloat(), h.toFloat(), Path.Direction.CW)
        // The radius is half the shorter side, so on a non-square view black bands remain along
        // the longer edges.
        path.addCircle(w / 2f, h / 2f, min(w, h) / 2f, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }
}
