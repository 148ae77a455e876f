package com.ixronor.watchnav.mobile.service

import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.net.OsrmRouter
import com.ixronor.watchnav.mobile.net.OverpassScanner
import com.ixronor.watchnav.mobile.state.NavigationStateHolder

/**
 * Off-route recovery: fetch a fresh OSRM route from the current position and swap it in.
 */
internal class AutoReroute(
    private val currentPos: GeoPoint,
    private val dest: GeoPoint,
    private val oldRoute: ActiveRoute,
    private val service: NavigationForegroundService,
) {
    suspend fun run() {
        // The finally block clears isRerouting even when fetching throws or the coroutine is
        // cancelled.
        try {
    val newRoute = OsrmRouter.fetchRoute(currentPos, dest, oldRoute.destinationName)
    // A null route keeps the old route and leaves offRouteSeconds unchanged.
    if (newRoute != null) {
        service.offRouteSeconds = 0
        NavigationStateHolder.setRoute(newRoute)
        service.lastFramePosition = null // reset frame tracking for the new route
        // Scan the new geometry to fill in the route's POIs and speed segments,
        // as long as the active route still leads to the same destination.
        OverpassScanner.scanAlongRoute(newRoute.geometry)?.let { meta ->
            val cur = NavigationStateHolder.activeRoute.value
            // The route may have been replaced during the scan, so metadata is only merged into
            // one with the same destination name.
            if (cur != null && cur.destinationName == newRoute.destinationName) {
                NavigationStateHolder.setRoute(
                    cur.copy(pois = meta.pois, speedSegments = meta.speedSegments),
                )
            }
        }
    }
        } finally {
            service.isRerouting = false
        }
    }
}
