// Stand-in for MapLibre's Style (see stubs/maplibre: the real SDK needs native libraries that cannot load
// here). It keeps the uri or JSON it was built from and the sources and layers added to it.
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style private constructor(val uri: String?, val json: String?) {
    private val sourceMap = LinkedHashMap<String, Source>()
    private val layerList = ArrayList<Layer>()

    val layers: List<Layer> get() = layerList.toList()
    val sources: List<Source> get() = sourceMap.values.toList()

    fun addSource(source: Source) {
        sourceMap[source.id] = source
    }

    fun getSource(id: String): Source? = sourceMap[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sourceMap[id] as? T

    fun addLayer(layer: Layer) {
        layerList.removeAll { it.id == layer.id }
        layerList.add(layer)
    }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        private var uri: String? = null
        private var json: String? = null
        fun fromUri(uri: String) = apply { this.uri = uri; json = null }
        fun fromJson(json: String) = apply { this.json = json; uri = null }
        internal fun build() = Style(uri, json)
    }
}
