/*
 * Picks a map style for each MapThemeMode and hands it to the caller through one of two callbacks.
 * Remote themes go to setStyleUri as a style address. The bright and satellite themes go to
 * setStyleJson as inline MapLibre version 8 JSON built here, which uses only raster tile sources.
 * cleanExtrusionsIfAny is a separate step for an already loaded Style.
 */
package com.ixronor.watchnav.mobile.ui

import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.FillExtrusionLayer
import org.maplibre.android.style.layers.PropertyFactory

object DarkNavyMapStyle {

    /**
     * Does not touch the map itself: each call sends exactly one style to exactly one of the two
     * caller-supplied setters.
     */
    fun applyStyle(
        mode: MapThemeMode,
        setStyleUri: (String) -> Unit,
        setStyleJson: (String) -> Unit
    ) {
        when (mode) {
            MapThemeMode.GOOGLE_BRIGHT -> {
                // Bản đồ lưới OpenStreetMap cơ bản (Raster Tiles 256px)
                setStyleJson(osmRasterStyleJson())
            }
            MapThemeMode.GNAVI_FIORD -> {
                setStyleUri("https://tiles.openfreemap.org/styles/fiord")
            }
            MapThemeMode.CARPLAY_DARK -> {
                setStyleUri("https://tiles.openfreemap.org/styles/dark")
            }
            MapThemeMode.SATELLITE -> {
                setStyleJson(satelliteHybridStyleJson())
            }
        }
    }

    // THUẬT TOÁN: Sử dụng trực tiếp lưới raster OpenStreetMap, không dùng vector tiles.
    private fun osmRasterStyleJson(): String {
        // Tiles here are addressed as {z}/{x}/{y}, while the Esri sources below use {z}/{y}/{x}.
        // Keep each order as written, or the wrong tiles will load.
        return """
{
  "version": 8,
  "name": "OpenStreetMapClean",
  "sources": {
    "osm-tiles": {
      "type": "raster",
      "tiles": [
        "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
      ],
      "tileSize": 256,
      "maxzoom": 19
    }
  },
  "layers": [
    {
      "id": "osm-raster-layer",
      "type": "raster",
      "source": "osm-tiles"
    }
  ]
}""".trimIndent()
    }

    /**
     * Only switches fill-extrusion layers to hidden, so the layers stay in the style. Other layer
     * types are left untouched.
     */
    fun cleanExtrusionsIfAny(style: Style) {
        // Ẩn mọi lớp khối nhà 3D (fill-extrusion) nếu có
        for (layer in style.layers) {
            if (layer is FillExtrusionLayer) {
                layer.setProperties(PropertyFactory.visibility("none"))
            }
        }
    }

    // THUẬT TOÁN: Hai nguồn raster chồng lên nhau (Vệ tinh Esri + lớp đường giao thông Esri)
    private fun satelliteHybridStyleJson(): String {
        // Layers draw in list order, so the roads layer must stay after the imagery layer or the
        // imagery would cover it.
        return """
{
  "version": 8,
  "name": "EsriSatelliteClean",
  "sources": {
    "esri-sat": {
      "type": "raster",
      "tiles": [
        "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"
      ],
      "tileSize": 256,
      "maxzoom": 19
    },
    "esri-roads": {
      "type": "raster",
      "tiles": [
        "https://services.arcgisonline.com/ArcGIS/rest/services/Reference/World_Transportation/MapServer/tile/{z}/{y}/{x}"
      ],
      "tileSize": 256,
      "maxzoom": 19
    }
  },
  "layers": [
    {
      "id": "sat-layer",
      "type": "raster",
      "source": "esri-sat"
    },
    {
      "id": "roads-label-layer",
      "type": "raster",
      "source": "esri-roads"
    }
  ]
}""".trimIndent()
    }
}
