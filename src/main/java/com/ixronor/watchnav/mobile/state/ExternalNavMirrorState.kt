/*
 * Immutable value for one navigation step; as a data class, two instances are equal only when
 * every field, timestamp included, matches.
 */
package com.ixronor.watchnav.mobile.state

import com.ixronor.watchnav.shared.ManeuverType

data class ExternalNavMirrorState(
    val appSource: String,
    val maneuver: ManeuverType,
    val distanceMeters: Int,
    val distanceText: String,
    val streetName: String,
    val etaLine: String,
    val stepHash: Int,
    val timestampMs: Long
)
