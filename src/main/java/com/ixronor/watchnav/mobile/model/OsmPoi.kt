package com.ixronor.watchnav.mobile.model

import com.ixronor.watchnav.shared.HazardType

/**
 * A point of interest of a given hazard type. [maxSpeed] is an optional
 * speed limit and is null when none is known.
 */
data class OsmPoi(
    val type: HazardType,
    val point: GeoPoint,
    val maxSpeed: Int? = null,
    val label: String = ""
)
