// Stand-in for MapLibre's MapLibreMap (see stubs/maplibre: the real SDK needs native libraries that cannot
// load here). It keeps the style and the camera, hands long presses to its listeners and snapshots the
// view's plain drawing.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

class MapLibreMap internal constructor(private val view: MapView) {
    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2.0, 0.0)
        private set
    internal val longClickListeners = ArrayList<OnMapLongClickListener>()

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = builder.build()
        style = loaded
        view.invalidate()
        callback.onStyleLoaded(loaded)
    }

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) {
        longClickListeners.add(listener)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(cameraPosition)
        view.invalidate()
    }

    fun snapshot(callback: SnapshotReadyCallback) {
        callback.onSnapshotReady(view.renderBitmap())
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    fun interface SnapshotReadyCallback {
        fun onSnapshotReady(snapshot: Bitmap)
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
