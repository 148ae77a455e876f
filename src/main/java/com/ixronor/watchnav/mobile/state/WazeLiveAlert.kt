/*
 * Holds one live alert as a hazard type, message text and timestamp.
 */
package com.ixronor.watchnav.mobile.state

import com.ixronor.watchnav.shared.HazardType

data class WazeLiveAlert(
    val type: HazardType,
    val message: String,
    val timestampMs: Long
)
