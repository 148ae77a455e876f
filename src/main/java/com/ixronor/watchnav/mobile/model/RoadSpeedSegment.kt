package com.ixronor.watchnav.mobile.model

/**
 * A segment of the route with a known speed limit in km/h.
 */
data class RoadSpeedSegment(
    val points: List<GeoPoint>,
    val maxSpeedKmh: Int
)
