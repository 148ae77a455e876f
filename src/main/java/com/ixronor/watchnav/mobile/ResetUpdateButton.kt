/*
 * Makes the update button clickable again and restores its idle label.
 */
package com.ixronor.watchnav.mobile

class ResetUpdateButton(private val activity: MainActivity) {
    fun run() {
        activity.binding.btnUpdateApp.isEnabled = true
        activity.binding.btnUpdateApp.text = "Cập nhật"
    }
}
