/*
 * Names a map-picked point by reverse geocoding, stores it in the target field, then requests a
 * route preview.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.ResolvedPlace
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver

suspend fun resolveMapPickedPoint(activity: MainActivity, pt: GeoPoint, targetField: MainActivity.EditingField) {
    val placeName = GoogleMapsShareResolver.reverseGeocodeName(activity, pt)
    val mapPlace = ResolvedPlace(placeName, point = pt)

    if (targetField == MainActivity.EditingField.ORIGIN) {
        activity.setOriginPlace(mapPlace)
        // Once the origin is set, editing moves to the destination, so the next pick fills that
        // field.
        activity.activeEditingField = MainActivity.EditingField.DESTINATION
    } else {
        activity.setDestinationPlace(mapPlace)
    }
    activity.previewRouteIfBothReady(false)
}
