// Stand-in for MapLibre's sources (see stubs/maplibre: the real SDK needs native libraries that cannot
// load here). A GeoJSON source keeps the features it is given.
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String, features: FeatureCollection) : Source(id) {
    @Volatile
    var features: FeatureCollection = features
        private set

    fun setGeoJson(features: FeatureCollection) {
        this.features = features
    }
}
