/*
 * Robolectric tests for the phone-side services: simulated playback of a fixed route with its
 * foreground notification and stop action, the local HTTP bridge returning telemetry as JSON,
 * watch commands arriving as data-layer messages, sending telemetry with no wear node, and the
 * listener reacting to a removed navigation notification. resetState clears route, telemetry and
 * the external mirror in the shared NavigationStateHolder before each test. waitFor idles the main
 * looper and polls for up to about 7.5 s.
 */
package com.ixronor.watchnav.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import com.garmin.android.connectiq.AutoUIDialogHostActivity
import com.google.android.gms.wearable.MessageEvent
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.RouteStep
import com.ixronor.watchnav.mobile.service.NavigationForegroundService
import com.ixronor.watchnav.mobile.service.WazeNotificationListener
import com.ixronor.watchnav.mobile.state.ExternalNavMirrorState
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.sync.MobileWearCommandService
import com.ixronor.watchnav.mobile.sync.WearSyncManager
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class NavigationServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    // Nguyễn Trãi eastwards, then left (north) up Trần Bình Trọng.
    private val corner = GeoPoint(10.7600, 106.6800)
    /**
     * The step lengths match the geometry: 0.005° of longitude at about 10.76° N is about 547 m,
     * and 0.005° of latitude is about 556 m. 547 + 556 gives the 1103 m total, and the two 60 s
     * steps give 120 s.
     */
    private val route = ActiveRoute(
        destinationName = "An Dương Vương",
        geometry = listOf(GeoPoint(10.7600, 106.6750), corner, GeoPoint(10.7650, 106.6800)),
        steps = listOf(
            RouteStep(ManeuverType.STRAIGHT, "Nguyễn Trãi", 547.0, 60.0, GeoPoint(10.7600, 106.6750)),
            RouteStep(ManeuverType.TURN_LEFT, "Trần Bình Trọng", 556.0, 60.0, corner),
            RouteStep(ManeuverType.ARRIVE, "An Dương Vương", 0.0, 0.0, GeoPoint(10.7650, 106.6800)),
        ),
        totalDistanceMeters = 1103.0,
        totalDurationSeconds = 120.0,
    )

    @Before
    fun resetState() {
        NavigationStateHolder.setRoute(null)
        NavigationStateHolder.updateTelemetry(NavTelemetry())
        NavigationStateHolder.updateExternalMirror(null)
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    private fun startService(action: String) =
        Robolectric.buildService(NavigationForegroundService::class.java, Intent().setAction(action)).create().startCommand(0, 1)

    @Test
    fun routeTestPlaybackNavigatesWithNotificationUntilStopped() {
        NavigationStateHolder.setRoute(route)
        val controller = startService(NavigationForegroundService.ACTION_START_SIM)
        // ACTION_START_SIM plays the route back, and the test waits for the first telemetry that
        // reports navigating.
        waitFor("playback telemetry") { NavigationStateHolder.telemetry.value.isNavigating }

        val t = NavigationStateHolder.telemetry.value
        // The depart step at the start is skipped: the first maneuver shown is the left turn.
        assertEquals(ManeuverType.TURN_LEFT, t.maneuver)
        assertEquals("Trần Bình Trọng", t.streetName)
        // These ranges allow for playback having moved on a little before the check: the step
        // distance is at most the full first leg, 547 m, and the remaining distance at most 1103
        // m.
        assertTrue(t.stepDistanceMeters in 400..547)
        assertTrue(t.remainingMeters in 950..1103)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The live notification must use the custom layout and carry exactly one action, the stop
        // action.
        val live = shadowOf(nm).getNotification(1088)
        assertEquals(R.layout.notif_navio_live, live.contentView.layoutId)
        assertEquals("Dừng dẫn đường", live.actions.single().title)

        // The notification's stop action.
        controller.withIntent(Intent().setAction(NavigationForegroundService.ACTION_STOP)).startCommand(0, 2)
        assertEquals(false, NavigationStateHolder.telemetry.value.isNavigating)
        waitFor("service stopped") { shadowOf(controller.get()).isStoppedBySelf }
    }

    @Test
    fun localHttpBridgeServesTheLatestTelemetry() {
        // The service is started with a mute action, after which the bridge is expected to answer
        // with the telemetry set next.
        startService(NavigationForegroundService.ACTION_MUTE_VOICE)
        NavigationStateHolder.updateTelemetry(NavTelemetry(isNavigating = true, streetName = "Nguyễn Trãi", etaMinutes = 3))
        var body: JSONObject? = null
        waitFor("bridge answer") {
            body = runCatching {
                // NO_PROXY sends the request straight to the loopback server. Failures while the
                // server is still starting give null, and waitFor retries.
                JSONObject(URL("http://127.0.0.1:18765/").openConnection(Proxy.NO_PROXY).getInputStream().bufferedReader().readText())
            }.getOrNull()
            body != null
        }
        assertEquals(true, body!!.getBoolean("nav"))
        assertEquals("Nguyễn Trãi", body!!.getString("st"))
        // The eta field is in seconds: etaMinutes = 3 is expected as 180.
        assertEquals(180, body!!.getInt("eta"))
    }

    @Test
    fun watchCommandsOverTheDataLayerReachTheService() {
        val service = Robolectric.buildService(MobileWearCommandService::class.java).create().get()
        fun message(path: String, cmd: String) = object : MessageEvent {
            override fun getRequestId() = 1
            override fun getPath() = path
            override fun getData() = cmd.toByteArray()
            override fun getSourceNodeId() = "watch"
        }
        // A command sent on the telemetry path is ignored, and only the command path maps
        // MUTE_VOICE and STOP_NAV to service actions.
        service.onMessageReceived(message("/nav/telemetry", "STOP_NAV"))
        assertNull(shadowOf(app).nextStartedService)
        service.onMessageReceived(message("/nav/command", "MUTE_VOICE"))
        assertEquals(NavigationForegroundService.ACTION_MUTE_VOICE, shadowOf(app).nextStartedService.action)
        service.onMessageReceived(message("/nav/command", "STOP_NAV"))
        assertEquals(NavigationForegroundService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // a sandbox no other test uses: the Connect IQ SDK initialises once per process
    fun telemetryWithoutAWearNodeInitialisesGarmin() {
        // runBlocking waits for the suspending send to return, and idling the looper then runs
        // whatever it posted to the main thread.
        runBlocking { WearSyncManager.sendTelemetry(app, NavTelemetry(isNavigating = true)) }
        shadowOf(Looper.getMainLooper()).idle()
        // Garmin Connect is not installed here: the SDK answers with its install prompt.
        assertEquals(AutoUIDialogHostActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun removedMapsNotificationEndsTheMirror() {
        // Posting is blocked by the listener's hidden strings; removal runs on its own.
        NavigationStateHolder.updateExternalMirror(ExternalNavMirrorState("GG Maps", ManeuverType.TURN_LEFT, 200, "200 m", "Nguyễn Trãi", "", 1, 0L))
        val listener = Robolectric.buildService(WazeNotificationListener::class.java).create().get()
        // The notification only needs the maps package. Removing it alone must clear the mirror
        // and send the stop action to the service.
        val sbn = StatusBarNotification(
            "com.google.android.apps.maps", "com.google.android.apps.maps", 1, null, 0, 0,
            Notification(), Process.myUserHandle(), null, 0L,
        )
        listener.onNotificationRemoved(sbn)
        assertNull(NavigationStateHolder.externalMirror.value)
        assertEquals(NavigationForegroundService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }
}
