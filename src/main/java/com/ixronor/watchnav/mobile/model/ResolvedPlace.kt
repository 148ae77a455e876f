/*
 * Holds a named place, its coordinates and an address that defaults to empty.
 */
package com.ixronor.watchnav.mobile.model

data class ResolvedPlace(
    val name: String,
    val address: String = "",
    val point: GeoPoint
)
