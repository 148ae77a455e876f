// Stand-in for MapLibre's camera classes (see stubs/maplibre: the real SDK needs native libraries that cannot load here).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(val target: LatLng?, val zoom: Double, val bearing: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var bearing = 0.0
        fun target(t: LatLng?) = apply { target = t }
        fun zoom(z: Double) = apply { zoom = z }
        fun bearing(b: Double) = apply { bearing = b }
        fun build() = CameraPosition(target, zoom, bearing)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(current: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }
}
