/*
 * Returns a device location from the fused provider, preferring the cached fix, and yields null
 * when both lookups fail or return nothing.
 */
package com.ixronor.watchnav.mobile

import android.annotation.SuppressLint
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.tasks.await

// Falls back to a fresh high-accuracy fix when no last known location is available.
@SuppressLint("MissingPermission")
internal suspend fun fetchLiveLocation(client: FusedLocationProviderClient): Location? {
    // Exceptions from the cached lookup are swallowed, so any failure still falls through to a
    // fresh request.
    runCatching { client.lastLocation.await() }.getOrNull()?.let { return it }
    return runCatching {
        val cts = CancellationTokenSource()
        // This token is never cancelled here.
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token).await()
    }.getOrNull()
}
