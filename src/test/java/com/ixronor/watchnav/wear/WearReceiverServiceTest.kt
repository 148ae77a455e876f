/*
 * Drives WearReceiverService with hand-built MessageEvents on NavPaths.TELEMETRY whose payloads
 * come from NavTelemetry.toJsonBytes(). Launches are read from the shadow application's record of
 * started activities: one launch after navigation begins, and none on a later update.
 * WatchStateBus is shared global state, so the test sets isActivityVisible itself. Once
 * WatchNavActivity is built, a repeated message must land in WatchStateBus.latestTelemetry and in
 * the no-map street and distance views.
 */
package com.ixronor.watchnav.wear

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.wearable.MessageEvent
import com.ixronor.watchnav.shared.NavPaths
import com.ixronor.watchnav.shared.NavTelemetry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Wear data-layer messages reach WatchStateBus and the screen; the screen opens on the rising edge. */
@RunWith(RobolectricTestRunner::class)
class WearReceiverServiceTest {

    /**
     * Each fake event reports the same request id and source node, so only the path and the
     * payload differ between messages.
     */
    private fun message(path: String, data: ByteArray) = object : MessageEvent {
        override fun getRequestId() = 1
        override fun getPath() = path
        override fun getSourceNodeId() = "phone"
        override fun getData() = data
    }

    @Test
    fun telemetryMessageReachesScreen() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val service = Robolectric.buildService(WearReceiverService::class.java).create().get()
        val nav = NavTelemetry(isNavigating = true, stepDistanceMeters = 420, streetName = "Lê Lợi")

        // Screen not shown: only the rising edge of navigation launches it.
        WatchStateBus.isActivityVisible = false
        // Default telemetry goes first, so the service has already seen a state when the
        // navigating one arrives.
        service.onMessageReceived(message(NavPaths.TELEMETRY, NavTelemetry().toJsonBytes()))
        service.onMessageReceived(message(NavPaths.TELEMETRY, nav.toJsonBytes()))
        // nextStartedActivity removes the intent it returns, so the null check below sees only
        // launches made after this one.
        assertEquals(WatchNavActivity::class.java.name, app.nextStartedActivity.component!!.className)
        // A change of distance while still navigating must not start the screen again.
        service.onMessageReceived(message(NavPaths.TELEMETRY, nav.copy(stepDistanceMeters = 400).toJsonBytes()))
        assertNull(app.nextStartedActivity)

        val activity = Robolectric.buildActivity(WatchNavActivity::class.java).setup().get()
        service.onMessageReceived(message(NavPaths.TELEMETRY, nav.toJsonBytes()))
        // Runs the work queued on the main looper, so the views are updated before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(nav, WatchStateBus.latestTelemetry)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.navNoMapContainer).visibility)
        assertEquals("Lê Lợi", activity.findViewById<TextView>(R.id.tvWatchStreetNoMap).text.toString())
        assertEquals("420 m", activity.findViewById<TextView>(R.id.tvWatchStepDistNoMap).text.toString())
    }
}
