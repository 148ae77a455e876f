/*
 * Shows a long toast with the exception message, or a fixed fallback text when the message is
 * null.
 */
package com.ixronor.watchnav.mobile

import android.widget.Toast

class ShowUpdateError(private val activity: MainActivity, private val e: Exception) {
    fun run() {
        Toast.makeText(activity, "Lỗi cập nhật: ${e.message ?: "Kiểm tra mạng"}", Toast.LENGTH_LONG).show()
    }
}
