/*
 * Adds points of interest and speed segments, scanned along a fast route's geometry, to the active
 * route, but only if it still leads to the same destination.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.net.OverpassScanner
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.sync.WearSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun enrichPreviewRoute(activity: MainActivity, fastRoute: ActiveRoute, scope: CoroutineScope) {
    WearSyncManager.refreshConnectedWatch(activity)
    val osmMeta = OverpassScanner.scanAlongRoute(fastRoute.geometry)
    // A missing scan, or one with neither POIs nor speed segments, leaves the route untouched.
    if (osmMeta == null || (osmMeta.pois.isEmpty() && osmMeta.speedSegments.isEmpty())) return

    // Only enrich if the user hasn't switched to another destination meanwhile
    val current = NavigationStateHolder.activeRoute.value ?: return
    // The match is by destination name only, so different routes to a same-named destination still
    // count.
    if (current.destinationName != fastRoute.destinationName) return

    // The copy is built from the current state route, not fastRoute, so changes made to it
    // meanwhile are kept.
    val enriched = current.copy(
        pois = osmMeta.pois,
        speedSegments = osmMeta.speedSegments,
    )
    NavigationStateHolder.setRoute(enriched)
    // Only the preview redraw is posted to the main thread, after the state is updated.
    scope.launch(Dispatchers.Main) { activity.previewEnrichedRoute(enriched) }
}
