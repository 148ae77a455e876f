package com.ixronor.watchnav.mobile.service

import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.state.RoadKnowledge

/** Makes sure [RoadKnowledge] covers the given position. */
internal class EnsureRoadCoverage(
    private val pos: GeoPoint,
) {
    suspend fun run() {
        // Suspends until coverage work returns, so later steps run after it.
        RoadKnowledge.ensureCovering(pos)
    }
}
