/*
 * Shows a short toast saying that the given current version is already the latest.
 */
package com.ixronor.watchnav.mobile

import android.widget.Toast

class UpToDateToast(private val activity: MainActivity, private val currentVer: String) {
    fun run() {
        Toast.makeText(activity, "Đang dùng bản mới nhất ($currentVer)", Toast.LENGTH_SHORT).show()
    }
}
