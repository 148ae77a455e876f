/*
 * Builds one map frame for the watch: the service picks a crop bitmap, which is compressed to WebP
 * and then sent through the sync manager.
 */
package com.ixronor.watchnav.mobile.service

import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.render.WatchCropGenerator
import com.ixronor.watchnav.mobile.sync.WearSyncManager

internal class SendMapFrame(
    private val service: NavigationForegroundService,
    private val pos: GeoPoint,
    private val bearing: Float,
    private val route: ActiveRoute?,
) {
    /**
     * Each step waits for the one before it, so a frame is sent only after capture and compression
     * have finished.
     */
    suspend fun run() {
        val watchCrop = service.captureBestCropBitmap(pos, bearing, route)
        val webpFrame = WatchCropGenerator.compressToWebp(watchCrop, 46)
        WearSyncManager.sendMapFrame(service, webpFrame)
    }
}
