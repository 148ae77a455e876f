/*
 * Holds a raw snapshot, a position, a bearing and an optional route, and hands them to the crop
 * generator to decorate once run is called.
 */
package com.ixronor.watchnav.mobile.service

import android.graphics.Bitmap
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.render.WatchCropGenerator

/**
 * Turns a raw MapLibre snapshot into a watch crop via [WatchCropGenerator.decorateMapLibreSnapshot].
 */
internal class DecorateMapLibreSnapshot(
    private val rawSnap: Bitmap,
    private val pos: GeoPoint,
    private val bearing: Float,
    private val route: ActiveRoute?,
) {
    /**
     * The result is whatever bitmap the generator returns for these inputs.
     */
    suspend fun run(): Bitmap =
        WatchCropGenerator.decorateMapLibreSnapshot(rawSnap, pos, bearing, route)
}
