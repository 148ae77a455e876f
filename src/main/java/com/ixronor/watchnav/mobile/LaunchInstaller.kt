/*
 * Opens the system package installer on the given APK URI from the activity.
 */
package com.ixronor.watchnav.mobile

import android.content.Intent

class LaunchInstaller(private val activity: MainActivity, private val apkUri: android.net.Uri) {
    fun run() {
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read-URI flag lets the installer open the content URI that the activity holds.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(installIntent)
    }
}
