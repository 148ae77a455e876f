package com.ixronor.watchnav.mobile.model

/**
 * A route request whose destination has been resolved to coordinates.
 *
 * [origin] and [originName] may be null.
 */
data class ResolvedRouteRequest(
    val origin: GeoPoint? = null,
    val originName: String? = null,
    val destination: GeoPoint,
    val destinationName: String
)
