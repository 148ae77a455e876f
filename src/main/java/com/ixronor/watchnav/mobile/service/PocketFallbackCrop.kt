/*
 * Holds a position, a bearing and an optional route, and renders a watch crop from them alone once
 * run is called, without a map snapshot.
 */
package com.ixronor.watchnav.mobile.service

import android.graphics.Bitmap
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.render.WatchCropGenerator

/**
 * Renders a fallback crop via [WatchCropGenerator.renderPocketFallbackCrop], without a MapLibre snapshot.
 */
internal class PocketFallbackCrop(
    private val pos: GeoPoint,
    private val bearing: Float,
    private val route: ActiveRoute?,
) {
    /**
     * Suspends while the generator renders, then returns its bitmap.
     */
    suspend fun run(): Bitmap =
        WatchCropGenerator.renderPocketFallbackCrop(pos, bearing, route)
}
