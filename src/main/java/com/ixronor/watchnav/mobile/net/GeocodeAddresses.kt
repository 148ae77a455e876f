/*
 * Wraps the callback-based Geocoder name lookup as a suspend call. It resumes with the found
 * addresses, or with an empty list on error.
 */
package com.ixronor.watchnav.mobile.net

import android.location.Address
import android.location.Geocoder
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun geocodeAddresses(
    geocoder: Geocoder,
    searchQuery: String,
    maxResults: Int,
): List<Address> = suspendCancellableCoroutine { cont ->
    geocoder.getFromLocationName(searchQuery, maxResults, GeocodeResumeListener(cont))
}
