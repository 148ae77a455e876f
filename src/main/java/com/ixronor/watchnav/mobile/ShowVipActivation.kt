/*
 * Opens the activity's VIP activation dialog when run.
 */
package com.ixronor.watchnav.mobile

class ShowVipActivation(private val activity: MainActivity) {
    fun run() {
        activity.showVipActivationDialog()
    }
}
