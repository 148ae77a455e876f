package com.ixronor.watchnav.mobile.model

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A WGS84 position in degrees. Distances use the haversine formula on a 6,371 km sphere.
 */
data class GeoPoint(val lat: Double, val lon: Double) {

    fun distanceToMeters(other: GeoPoint): Double {
        val dLat = Math.toRadians(other.lat - lat)
        val dLon = Math.toRadians(other.lon - lon)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat)) * cos(Math.toRadians(other.lat)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_000.0 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Initial compass bearing towards [other]: 0 is north, 90 east, always in [0, 360). */
    fun bearingTo(other: GeoPoint): Float {
        val la1 = Math.toRadians(lat)
        val la2 = Math.toRadians(other.lat)
        val dLon = Math.toRadians(other.lon - lon)
        val y = sin(dLon) * cos(la2)
        val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dLon)
        return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
    }
}
