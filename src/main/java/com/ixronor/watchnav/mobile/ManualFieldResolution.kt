/*
 * Resolves text typed into the origin or destination field, trying a web link as a shared route
 * first and otherwise running a place search.
 */
package com.ixronor.watchnav.mobile

import android.widget.Toast
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver

suspend fun resolveManualFieldText(activity: MainActivity, raw: String, editingField: MainActivity.EditingField) {
    // A link that yields no route request falls through to the place search below.
    if (raw.startsWith("http://") || raw.startsWith("https://")) {
        val req = GoogleMapsShareResolver.resolveShareToRouteRequest(activity, raw, null)
        if (req != null) {
            activity.applyResolvedRouteRequest(req, false)
            return
        }
    }

    val searchFocus = activity.effectiveOriginPoint
    // Only the first hit is used, and the search is focused on the current effective origin.
    val searched = GoogleMapsShareResolver.searchPlaces(activity, raw, searchFocus, 1).firstOrNull()
    if (searched != null) {
        if (editingField == MainActivity.EditingField.ORIGIN) activity.setOriginPlace(searched) else activity.setDestinationPlace(searched)
        activity.previewRouteIfBothReady(false)
    } else {
        Toast.makeText(activity, "Không tìm thấy địa chỉ: $raw", Toast.LENGTH_SHORT).show()
    }
}
