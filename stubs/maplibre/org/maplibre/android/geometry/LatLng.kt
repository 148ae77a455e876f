// Stand-in for MapLibre's LatLng (see stubs/maplibre: the real SDK needs native libraries that cannot load here).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
