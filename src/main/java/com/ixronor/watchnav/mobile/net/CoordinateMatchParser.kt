/*
 * Converts a regex match into a GeoPoint, so it can be passed wherever a (MatchResult) ->
 * GeoPoint? function is expected. An unparsable number or an out-of-range coordinate yields null.
 */
package com.ixronor.watchnav.mobile.net

import com.ixronor.watchnav.mobile.model.GeoPoint
import kotlin.text.MatchResult

internal object CoordinateMatchParser : (MatchResult) -> GeoPoint? {
    // Group 1 holds the longitude, group 2 the latitude.
    override fun invoke(m: MatchResult): GeoPoint? {
        val lon = m.groupValues[1].toDoubleOrNull()
        val lat = m.groupValues[2].toDoubleOrNull()
        return if (lat == null || lon == null || !GoogleMapsShareResolver.isValidCoord(lat, lon)) null else GeoPoint(lat, lon)
    }
}
