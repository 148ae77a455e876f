/*
 * Uses each road-window emission, null included, only as a redraw trigger: the value is ignored
 * and the current active route is redrawn when present and the map has a style.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.state.RoadKnowledge
import kotlinx.coroutines.flow.FlowCollector

class RoadWindowCollector(private val activity: MainActivity) : FlowCollector<RoadKnowledge.RoadWindow?> {
        override suspend fun emit(value: RoadKnowledge.RoadWindow?) {
            val route = NavigationStateHolder.activeRoute.value
            if (route != null) {
                val style = activity.mainMap?.style ?: return
                activity.drawRouteOnStyle(style, route)
            }
        }
    }
