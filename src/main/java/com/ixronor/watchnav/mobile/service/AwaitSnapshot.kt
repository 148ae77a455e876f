/*
 * Turns a callback-based snapshot function into a suspending call that returns the delivered
 * bitmap, which may be null.
 */
package com.ixronor.watchnav.mobile.service

import android.graphics.Bitmap
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Suspends until [snapshotFn] delivers a MapLibre snapshot bitmap. */
internal class AwaitSnapshot(
    private val snapshotFn: (onSnapshot: (Bitmap?) -> Unit) -> Unit,
) {
    /**
     * The bitmap is passed on only while the coroutine is active, so callbacks after cancellation
     * or a second delivery are ignored.
     */
    suspend fun run(): Bitmap? = suspendCancellableCoroutine { cont ->
        snapshotFn { bmp ->
            if (cont.isActive) cont.resume(bmp)
        }
    }
}
