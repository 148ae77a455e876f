package com.ixronor.watchnav.mobile.model

/**
 * Hazards and speed limits are optional; both lists default to empty.
 */
data class ActiveRoute(
    val destinationName: String,
    val geometry: List<GeoPoint>,
    val steps: List<RouteStep>,
    val totalDistanceMeters: Double,
    val totalDurationSeconds: Double,
    val pois: List<OsmPoi> = emptyList(),
    // Speed limits known for parts of the route.
    val speedSegments: List<RoadSpeedSegment> = emptyList()
)
