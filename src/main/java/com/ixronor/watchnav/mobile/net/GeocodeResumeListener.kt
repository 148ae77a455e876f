package com.ixronor.watchnav.mobile.net

import android.location.Address
import android.location.Geocoder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Skips resuming once cancelled or already resumed, since resuming twice throws.
 */
internal class GeocodeResumeListener(private val cont: CancellableContinuation<List<Address>>) :
    Geocoder.GeocodeListener {
    override fun onGeocode(list: MutableList<Address>) {
        if (cont.isActive) cont.resume(list)
    }

    // An error (no network, service down) ends the lookup with no addresses instead of leaving it waiting.
    override fun onError(errorMessage: String?) {
        if (cont.isActive) cont.resume(emptyList())
    }
}
