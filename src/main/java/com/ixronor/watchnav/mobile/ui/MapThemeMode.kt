/*
 * Lists the four map themes, each with a display label, and cycles through them in a fixed loop.
 */
package com.ixronor.watchnav.mobile.ui

enum class MapThemeMode(val label: String) {
    GOOGLE_BRIGHT("🗺️ Đường Phố Sáng"), // Bản đồ raster OpenStreetMap qua raw-json
    GNAVI_FIORD("🌌 Xanh Đêm Gnavi"),
    CARPLAY_DARK("🌙 Đêm CarPlay"),
    SATELLITE("🛰️ Vệ Tinh Thật");

    /**
     * Wraps from SATELLITE back to GOOGLE_BRIGHT.
     */
    fun next(): MapThemeMode {
        return when (this) {
            GOOGLE_BRIGHT -> GNAVI_FIORD
            GNAVI_FIORD -> CARPLAY_DARK
            CARPLAY_DARK -> SATELLITE
            SATELLITE -> GOOGLE_BRIGHT
        }
    }
}
