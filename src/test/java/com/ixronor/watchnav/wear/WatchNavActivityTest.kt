/*
 * Checks WatchNavActivity's layouts and buttons by posting telemetry and map frames to
 * WatchStateBus and advancing the main looper. Three layouts are tested: idle, navigation without
 * a map, and navigation over a map crop. Which one shows depends on whether navigation is on,
 * whether a recent frame exists, and whether the link has been silent past
 * NavPaths.STALE_TIMEOUT_MS. start() posts idle telemetry first because WatchStateBus is shared
 * and may hold an earlier test's state.
 */
package com.ixronor.watchnav.wear

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavPaths
import com.ixronor.watchnav.shared.NavTelemetry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration

/** The screen, its buttons and link staleness. */
@RunWith(RobolectricTestRunner::class)
class WatchNavActivityTest {

    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var activity: WatchNavActivity
    /**
     * Has both a speed over the limit and a camera ahead; the map case later removes both, and the
     * alert ring is then hidden.
     */
    private val nav = NavTelemetry(isNavigating = true, maneuver = ManeuverType.TURN_RIGHT, stepDistanceMeters = 230,
        streetName = "Hai Bà Trưng", etaMinutes = 12, remainingMeters = 5400, speedKmh = 62, speedLimitKmh = 50,
        hazardType = HazardType.SPEED_CAMERA, hazardDistanceMeters = 180)

    private fun start() {
        WatchStateBus.postTelemetry(NavTelemetry())
        activity = Robolectric.buildActivity(WatchNavActivity::class.java).setup().get()
    }
    /**
     * Posts t and runs the queued main-looper work so the views reflect t before the next
     * assertion.
     */
    private fun post(t: NavTelemetry) { WatchStateBus.postTelemetry(t); looper.idle() }
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Resource id the ImageView's drawable was created from, used to compare icons.
     */
    private fun iconRes(id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Walks from idle, to navigation without a map, to navigation over a map crop, back to no map
     * once the frame ages, and finally to idle.
     */
    @Test
    fun screenShowsIdleNoMapAndMapLayouts() {
        start()
        assertTrue(shown(R.id.idleContainer))
        assertEquals("Chưa dẫn đường", text(R.id.tvIdleTitle))

        post(nav)
        assertEquals(listOf(false, true, false, true), listOf(R.id.idleContainer, R.id.navNoMapContainer,
            R.id.navOverlayContainer, R.id.vAlertRing).map(::shown))
        assertEquals(ManeuverType.TURN_RIGHT, activity.findViewById<ManeuverArrowView>(R.id.arrowViewNoMap).maneuver)
        assertEquals(listOf("230 m", "Hai Bà Trưng", "12 phút · 5.4 km", "62", "50", "180 m"),
            listOf(R.id.tvWatchStepDistNoMap, R.id.tvWatchStreetNoMap, R.id.tvWatchEtaNoMap, R.id.tvWatchCurSpeedNoMap,
                R.id.tvWatchSpeedLimitNoMap, R.id.tvWatchHazardDistNoMap).map(::text))
        assertEquals(R.drawable.ic_hazard_speed_camera, iconRes(R.id.ivWatchHazardNoMap))

        WatchStateBus.decodeAndPostMapFrame(byteArrayOf(1, 2, 3)) // not an image: dropped
        looper.idle()
        assertTrue(shown(R.id.navNoMapContainer))
        // A real 40×40 WebP image that decodes, unlike the three bytes above.
        val webp = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP_LOSSY, 80, it)
        }.toByteArray()
        WatchStateBus.decodeAndPostMapFrame(webp)
        // With no hazard and 45 in a 50 zone, both the hazard cluster and the alert ring are
        // hidden.
        post(nav.copy(hazardType = HazardType.NONE, speedKmh = 45))
        assertEquals(listOf(true, true, false, false, false), listOf(R.id.ivMapCrop, R.id.navOverlayContainer,
            R.id.navNoMapContainer, R.id.hazardClusterWatch, R.id.vAlertRing).map(::shown))
        assertEquals("Hai Bà Trưng", text(R.id.tvWatchStreet))

        // Heartbeats keep the link, but a frame older than the timeout falls back to the no-map layout.
        looper.idleFor(Duration.ofSeconds(8)); WatchStateBus.recordHeartbeat()
        // 14 s have now passed since the frame, while the heartbeat is only 6 s old.
        looper.idleFor(Duration.ofSeconds(6))
        assertTrue(shown(R.id.navNoMapContainer))

        // Idle telemetry hides the map crop as well as the navigation layout.
        post(NavTelemetry())
        assertEquals(listOf(true, false, false), listOf(R.id.idleContainer, R.id.navNoMapContainer, R.id.ivMapCrop).map(::shown))
    }

    /**
     * Mute toggles the local flag and its icon in both directions from any starting state.
     * Telemetry from the phone then sets mute. Close sets userDismissedNav and finishes the
     * activity.
     */
    @Test
    fun buttonsMuteAndClose() {
        start()
        // The mute state lives in WatchVoiceNavigator and carries over between tests, so the
        // expectations are based on its value at the start.
        val wasMuted = WatchVoiceNavigator.isLocalMuted
        activity.findViewById<View>(R.id.btnWatchMute).performClick()
        looper.idle() // the Wear message client fails here (no Play services) without crashing
        assertEquals(!wasMuted, WatchVoiceNavigator.isLocalMuted)
        assertEquals(if (wasMuted) R.drawable.ic_voice_on else R.drawable.ic_voice_off, iconRes(R.id.btnWatchMute))
        activity.findViewById<View>(R.id.btnWatchMute).performClick()
        assertEquals(wasMuted, WatchVoiceNavigator.isLocalMuted)

        // The phone's mute state, when it changes, mutes or unmutes the watch too.
        post(nav.copy(isVoiceMuted = true))
        assertTrue(WatchVoiceNavigator.isLocalMuted)
        assertEquals(R.drawable.ic_voice_off, iconRes(R.id.btnWatchMute))
        post(nav)
        assertFalse(WatchVoiceNavigator.isLocalMuted)
        assertEquals(R.drawable.ic_voice_on, iconRes(R.id.btnWatchMute))

        // Cleared first, so the assertion below proves that the close button set it.
        WatchTcpBridgeServer.userDismissedNav = false
        activity.findViewById<View>(R.id.btnWatchClose).performClick()
        looper.idle()
        assertTrue(WatchTcpBridgeServer.userDismissedNav)
        assertTrue(activity.isFinishing)
    }

    /**
     * Posts navigation and keeps the link alive with one heartbeat. It then lets the link stay
     * silent past the stale timeout, and a fresh heartbeat brings the navigation screen back.
     */
    @Test
    fun silentLinkShowsStale() {
        start()
        post(nav)
        looper.idleFor(Duration.ofSeconds(8)); WatchStateBus.recordHeartbeat()
        looper.idleFor(Duration.ofSeconds(8))
        assertTrue(shown(R.id.navNoMapContainer)) // heartbeat within the timeout: still live

        // The last heartbeat was 8 s ago, so waiting STALE_TIMEOUT_MS − 8000 + 1500 ms places it
        // 1.5 s past the timeout, whatever the timeout's value.
        looper.idleFor(Duration.ofMillis(NavPaths.STALE_TIMEOUT_MS - 8000 + 1500))
        assertTrue(shown(R.id.idleContainer))
        assertEquals("Mất kết nối", text(R.id.tvIdleTitle))

        // No telemetry is reposted here: the heartbeat alone restores the last navigation state.
        WatchStateBus.recordHeartbeat()
        looper.idle()
        assertTrue(shown(R.id.navNoMapContainer))
    }
}
