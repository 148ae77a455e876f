/*
 * Shows on the update button that the given tag is being downloaded.
 */
package com.ixronor.watchnav.mobile

class ShowDownloadingProgress(private val activity: MainActivity, private val tag: String) {
    fun run() {
        activity.binding.btnUpdateApp.text = "Đang tải $tag..."
    }
}
