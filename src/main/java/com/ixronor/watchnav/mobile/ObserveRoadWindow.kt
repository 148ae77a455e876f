package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.RoadKnowledge

/**
 * Redraw the active route whenever a fresh road window arrives.
 */
internal suspend fun MainActivity.observeRoadWindow() {
    // Suspends until the window flow completes or this coroutine is cancelled.
    RoadKnowledge.window.collect(RoadWindowCollector(this))
}
