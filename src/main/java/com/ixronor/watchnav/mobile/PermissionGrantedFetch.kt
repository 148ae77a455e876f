/*
 * Starts a live GPS location fetch, passing true as its only argument.
 */
package com.ixronor.watchnav.mobile

internal suspend fun MainActivity.fetchLiveGpsAfterPermission() {
    fetchLiveGpsLocation(true)
}
