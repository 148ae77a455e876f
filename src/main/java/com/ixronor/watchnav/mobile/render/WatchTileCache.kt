/*
 * Draws Web Mercator map tiles onto a watch canvas, using a memory cache and fetching missing
 * tiles in the background. drawRealMapTiles projects the centre into world pixels and draws a 5x5
 * block of cached tiles under a rotate and scale transform; it queues each missing tile through
 * prefetchTile. warmUpAround queues a 3x3 block at zoom 16 ahead of time. prefetchTile lets only
 * one download per key run at a time, runs it on a four-thread pool and stores the decoded bitmap,
 * so a tile missing now can appear on a later draw.
 */
package com.ixronor.watchnav.mobile.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.LruCache
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.ui.MapThemeMode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 地图瓦片缓存：在后台下载 OSM 或卫星瓦片，并绘制到手表 Canvas 上。
 */
object WatchTileCache {
  private const val TILE_PX = 256.0
  private val client = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(6, TimeUnit.SECONDS)
    .build()
  private val downloadPool: ExecutorService = Executors.newFixedThreadPool(4)
  /**
   * Holds the keys now downloading; it is a concurrent set because the caller adds keys and pool
   * threads remove them.
   */
  private val inFlight = ConcurrentHashMap.newKeySet<String>()

  /**
   * The default sizeOf counts entries, so at most 80 bitmaps stay cached, keyed as
   * source/zoom/x/y.
   */
  private val cache = object : LruCache<String, Bitmap>(80) {}

  // 深色主题使用的 Paint：通过颜色矩阵将瓦片反色为深蓝色调
  private val darkNavyPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
    // darkNavy模式颜色转換 MATRIX
    val matrix = floatArrayOf(
      -0.86f, 0.00f, 0.00f, 0f, 228f,
      0.00f, -0.84f, 0.00f, 0f, 232f,
      0.00f, 0.00f, -0.72f, 0f, 240f,
      0.00f, 0.00f, 0.00f, 1f, 0f
    )
    colorFilter = ColorMatrixColorFilter(matrix)
  }
  private val normalTilePaint = Paint(Paint.FILTER_BITMAP_FLAG)

  /**
   * 在手表Canvas上拉伸绘制真实的底图贴图
   */
  fun drawRealMapTiles(
    canvas: Canvas,
    center: GeoPoint,
    bearingDeg: Float,
    anchorX: Float,
    anchorY: Float,
    metersPerPixel: Double,
    theme: MapThemeMode
  ): Boolean {
    // The first two branches both give 16, so up to 2.4 metres per pixel uses zoom 16 and anything
    // coarser uses 15.
    val zoom = when {
      metersPerPixel <= 1.25 -> 16
      metersPerPixel <= 2.4 -> 16
      else -> 15
    }

    val n: Double = (1 shl zoom).toDouble()
    val maxTile = (1 shl zoom) - 1
    val worldScale: Double = n * TILE_PX
    val cx: Double = (center.lon + 180.0) / 360.0 * worldScale
    val latRad: Double = Math.toRadians(center.lat)
    // Example: at latitude 0, tan is 0 and 1/cos is 1, and log(1) is 0, so cy is worldScale/2.
    val cy: Double = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * worldScale

    val tileMetersPerPx = 156543.03392 * Math.cos(latRad) / n
    // Example: at zoom 16 on the equator tileMetersPerPx is about 2.39; with metersPerPixel 1.2
    // the scale is about 1.99.
    val drawScale = (tileMetersPerPx / metersPerPixel).toFloat()

    val cTileX = Math.floor(cx / TILE_PX).toInt()
    val cTileY = Math.floor(cy / TILE_PX).toInt()

    var drewAny = false

    val useSat = theme == MapThemeMode.SATELLITE
    val paint = when(theme) {
      MapThemeMode.SATELLITE, MapThemeMode.GOOGLE_BRIGHT -> normalTilePaint
      MapThemeMode.GNAVI_FIORD, MapThemeMode.CARPLAY_DARK -> darkNavyPaint
    }

    // After translate, rotate and scale, each drawing coordinate is a tile-pixel offset from the
    // centre; restore must pair with this save.
    canvas.save()
    canvas.translate(anchorX, anchorY)
    canvas.rotate(-bearingDeg)
    canvas.scale(drawScale, drawScale)

    for (dy in -2..2) {
      val ty = cTileY + dy
      // Rows above or below the world are skipped, not wrapped.
      if (ty < 0 || ty > maxTile) continue
      for (dx in -2..2) {
        // Example: at zoom 16 a column of -1 gives -1 % 65536 = -1, which the next line turns into
        // 65535.
        var tx = (cTileX + dx) % (maxTile + 1)
        if (tx < 0) tx += maxTile + 1
        val key = "${if (useSat) "sat" else "osm"}/$zoom/$tx/$ty"
        val bmp = cache.get(key)
        if (bmp != null) {
          // Placed by the unwrapped column, so a wrapped tile still lands beside the centre.
          val left = ((cTileX + dx) * TILE_PX - cx).toFloat()
          val top = (ty * TILE_PX - cy).toFloat()
          canvas.drawBitmap(bmp, left, top, paint)
          drewAny = true
        } else {
          prefetchTile(key, zoom, tx, ty, useSat)
        }
      }
    }
    canvas.restore()
    // Returns false when none of the 25 tiles is cached yet.
    return drewAny
  }

  /**
   * 在后台线程预热中心点周围的底图群
   */
  fun warmUpAround(center: GeoPoint, isSatellite: Boolean = false) {
    val zoom = 16
    val n = (1 shl zoom).toDouble()
    val maxTile = (1 shl zoom) - 1
    val cx = Math.floor((center.lon + 180.0) / 360.0 * n).toInt()
    val latRad = Math.toRadians(center.lat)
    val cy = Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n).toInt()
    for (dy in -1..1) {
      for (dx in -1..1) {
        var tx = (cx + dx) % (maxTile + 1)
        if (tx < 0) tx += maxTile + 1
        // Rows are clamped here, so near the top or bottom edge some keys repeat, and inFlight
        // drops the repeats.
        val ty = (cy + dy).coerceIn(0, maxTile)
        val key = "${if (isSatellite) "sat" else "osm"}/$zoom/$tx/$ty"
        if (cache.get(key) == null) {
          prefetchTile(key, zoom, tx, ty, isSatellite)
        }
      }
    }
  }

  private fun prefetchTile(key: String, z: Int, x: Int, y: Int, isSat: Boolean) {
    // add returns false when the key is already queued, so drawing every frame does not start
    // duplicate downloads.
    if (!inFlight.add(key)) return
    downloadPool.execute {
      try {
        // The imagery path puts y before x, while the OSM path puts x first.
        val url = if (isSat) {
          "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/$z/$y/$x"
        } else {
          "https://tile.openstreetmap.org/$z/$x/$y.png"
        }
        val req = Request.Builder().url(url)
          .header("User-Agent", "SampleWatchNav/4.0 (Android; Huawei Watch 2)")
          .build()
        client.newCall(req).execute().use { resp ->
          if (resp.isSuccessful) {
            val bytes = resp.body?.bytes() ?: return@use
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@use
            cache.put(key, bmp)
          }
        }
      } catch (e: Exception) {
        // 下载失败时忽略，之后会重新请求
      } finally {
        // The key is cleared even after a failed or empty response, so a later draw can request
        // the tile again.
        inFlight.remove(key)
      }
    }
  }
}
