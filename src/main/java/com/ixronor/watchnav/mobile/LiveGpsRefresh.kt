/*
 * Refreshes live GPS, then the map pins, then the route preview, in order.
 */
package com.ixronor.watchnav.mobile

suspend fun refreshLiveGpsAndPins(activity: MainActivity) {
    activity.fetchLiveGpsLocation(activity.destinationPlace == null)
    activity.updateOriginAndDestPins()
    activity.previewRouteIfBothReady(false)
}
