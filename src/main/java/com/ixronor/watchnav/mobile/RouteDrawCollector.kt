/*
 * Redraws each emitted route on the activity's map. A null route, a missing map or a style that is
 * not loaded skips drawing silently.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.model.ActiveRoute
import kotlinx.coroutines.flow.FlowCollector

private class RouteDrawCollector(
    private val activity: MainActivity,
) : FlowCollector<ActiveRoute?> {
    override suspend fun emit(value: ActiveRoute?) {
        val route = value ?: return
        activity.mainMap?.let { map ->
            map.style?.let { style -> activity.drawRouteOnStyle(style, route) }
        }
    }
}
