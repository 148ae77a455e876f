// Stand-in for MapLibre's MapView (the real one renders with native libraries that cannot load here).
// It draws plainly: a background for the style, then the line and circle layers' GeoJSON around the
// camera in Web Mercator; a long press at (x, y) reaches the map's long-click listeners.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = MapLibreMap(this)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setWillNotDraw(false)
    }

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    /**
     * These lifecycle calls do nothing here; in MapLibre they start, pause and release the map's
     * renderer, and the host must forward each of them.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    override fun performLongClick(x: Float, y: Float): Boolean {
        val point = screenToLatLng(x, y)
        return map.longClickListeners.any { it.onMapLongClick(point) }
    }

    internal fun renderBitmap(): Bitmap {
        val bmp = Bitmap.createBitmap(width.coerceAtLeast(256), height.coerceAtLeast(256), Bitmap.Config.ARGB_8888)
        drawMap(Canvas(bmp), bmp.width, bmp.height)
        return bmp
    }

    override fun onDraw(canvas: Canvas) {
        drawMap(canvas, width, height)
    }

    private fun drawMap(canvas: Canvas, w: Int, h: Int) {
        val style = map.style
        val dark = style?.uri?.let { it.contains("dark") || it.contains("fiord") } == true
        val satellite = style?.json?.contains("esri-sat") == true
        canvas.drawColor(
            when {
                style == null -> Color.LTGRAY
                satellite -> Color.rgb(46, 74, 52)
                dark -> Color.rgb(16, 24, 48)
                else -> Color.rgb(242, 239, 233)
            }
        )
        style ?: return
        for (layer in style.layers) {
            val features = style.getSourceAs<GeoJsonSource>(layer.sourceId)?.features?.features().orEmpty()
            if (layer.properties["visibility"] == "none") continue
            when (layer) {
                is LineLayer -> {
                    paint.style = Paint.Style.STROKE
                    paint.color = Color.parseColor(layer.properties["line-color"] as? String ?: "#1A73E8")
                    paint.strokeWidth = (layer.properties["line-width"] as? Float ?: 4f)
                    for (f in features) {
                        val pts = (f.geometry() as? LineString)?.coordinates() ?: continue
                        for (i in 0 until pts.size - 1) {
                            val (x1, y1) = toScreen(pts[i], w, h)
                            val (x2, y2) = toScreen(pts[i + 1], w, h)
                            canvas.drawLine(x1, y1, x2, y2, paint)
                        }
                    }
                }
                is CircleLayer -> {
                    paint.style = Paint.Style.FILL
                    paint.color = Color.parseColor(layer.properties["circle-color"] as? String ?: "#D32F2F")
                    val r = layer.properties["circle-radius"] as? Float ?: 6f
                    for (f in features) {
                        val p = f.geometry() as? Point ?: continue
                        val (x, y) = toScreen(p, w, h)
                        canvas.drawCircle(x, y, r, paint)
                    }
                }
            }
        }
    }

    /**
     * A world 256 px wide at zoom 0 draws features at half the scale MapLibre uses, because its
     * tiles are 512 px.
     */
    private fun worldSize() = 256.0 * 2.0.pow(map.cameraPosition.zoom)

    private fun mercX(lon: Double) = (lon + 180.0) / 360.0 * worldSize()

    private fun mercY(lat: Double): Double {
        val r = Math.toRadians(lat)
        return (1.0 - ln(tan(r) + 1.0 / kotlin.math.cos(r)) / PI) / 2.0 * worldSize()
    }

    /**
     * Camera bearing is not applied here or in screenToLatLng, so the drawing stays north-up where
     * MapLibre would rotate it.
     */
    private fun toScreen(p: Point, w: Int, h: Int): Pair<Float, Float> {
        val c = map.cameraPosition.target ?: LatLng(0.0, 0.0)
        val x = mercX(p.longitude()) - mercX(c.longitude) + w / 2.0
        val y = mercY(p.latitude()) - mercY(c.latitude) + h / 2.0
        return x.toFloat() to y.toFloat()
    }

    private fun screenToLatLng(x: Float, y: Float): LatLng {
        val c = map.cameraPosition.target ?: LatLng(0.0, 0.0)
        val wx = mercX(c.longitude) + (x - width / 2.0)
        val wy = mercY(c.latitude) + (y - height / 2.0)
        val lon = wx / worldSize() * 360.0 - 180.0
        val lat = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * wy / worldSize()))))
        return LatLng(lat, lon)
    }
}
