package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.NavigationStateHolder

/**
 * Redraw the route on the map each time the active route changes.
 */
internal suspend fun MainActivity.observeActiveRoute() {
    NavigationStateHolder.activeRoute.collect { route ->
        val active = route ?: return@collect
        // A null route, or a map with no style yet, skips this emission; onStyleLoaded draws the
        // active route once a style loads.
        val style = mainMap?.style ?: return@collect
        drawRouteOnStyle(style, active)
    }
}
