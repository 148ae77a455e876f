/*
 * Describes one route step: the maneuver, its street, distance, duration and the point where it
 * happens.
 */
package com.ixronor.watchnav.mobile.model

import com.ixronor.watchnav.shared.ManeuverType

data class RouteStep(
    val maneuver: ManeuverType,
    val streetName: String,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val location: GeoPoint
)
