/*
 * Checks which audio clips WatchVoiceNavigator plays for a series of telemetry ticks. MediaPlayer
 * is shadowed so each data source it opens is recorded. Asset clips reach it as file descriptors,
 * so each clip is identified by its start offset in the apk and mapped back to its asset path.
 * tick() clears the record, evaluates one telemetry value, then advances the looper 3 s so queued
 * clips play one after another.
 */
package com.ixronor.watchnav.wear

import android.os.Looper
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Telemetry ticks queue the right asset clips, which MediaPlayer plays one after another. */
@RunWith(RobolectricTestRunner::class)
class WatchVoiceNavigatorTest {

    /**
     * Asset paths in the order MediaPlayer received them during the current tick.
     */
    private val played = mutableListOf<String>()

    @Test
    fun cueRulesPlayTheRightClips() {
        val app = RuntimeEnvironment.getApplication()
        // Name each clip by its offset in the resource apk (what openFd hands to MediaPlayer); opening them
        // all also checks that every clip is shipped. Closing an fd needs --add-opens java.base/java.io.
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        // Lists every clip under the three audio folders; the !! fails the test if a folder
        // listing comes back null.
        val clips = listOf("common", "nav_vi", "voice_female_01").flatMap { dir -> app.assets.list("audio/$dir")!!.map { "audio/$dir/$it" } }
        val byOffset = clips.associateBy { app.assets.openFd(it).use { fd -> DataSource.toDataSource("asset@${fd.startOffset}") } }
        // Each clip gets a 100 ms duration and no preparation delay, so queued clips finish within
        // the tick's 3 s. getValue throws for a source not in the map, which fails the test on any
        // unlisted clip.
        ShadowMediaPlayer.setMediaInfoProvider { ds -> played += byOffset.getValue(ds); ShadowMediaPlayer.MediaInfo(100, 0) }
        WatchVoiceNavigator.init(app)
        WatchVoiceNavigator.setLocalMuted(false)
        // Starts the voice cues from an unmuted, fresh session.
        WatchVoiceNavigator.resetSession()

        val turn = NavTelemetry(isNavigating = true, maneuver = ManeuverType.TURN_LEFT, stepDistanceMeters = 300,
            remainingMeters = 2000, stepIndex = 1)
        assertEquals(listOf("audio/nav_vi/dist_300m.mp3", "audio/nav_vi/turn_left.mp3"), tick(turn))
        assertEquals(emptyList<String>(), tick(turn.copy(stepDistanceMeters = 270))) // the 300 m cue does not repeat
        // At 30 m the turn clip plays again, with no distance clip before it.
        assertEquals(listOf("audio/nav_vi/turn_left.mp3"), tick(turn.copy(stepDistanceMeters = 30)))

        val cruise = NavTelemetry(isNavigating = true, stepDistanceMeters = 900, remainingMeters = 1800,
            speedKmh = 62, speedLimitKmh = 50, stepIndex = 2)
        // Overspeed plays a warning first, then the clip for the 50 limit.
        assertEquals(listOf("audio/voice_female_01/over_speed_limit.mp3", "audio/voice_female_01/current_speed_50.mp3"),
            tick(cruise))
        assertEquals(listOf("audio/common/ping2.mp3", "audio/nav_vi/cam_speed.mp3"), tick(cruise.copy(speedKmh = 45,
            hazardType = HazardType.SPEED_CAMERA, hazardText = "Cam phạt nguội · 200 m", hazardDistanceMeters = 200)))

        WatchVoiceNavigator.setLocalMuted(true) // muted: nothing is spoken
        // stepIndex 3 makes this a new step, so the silence comes from muting and not from the
        // no-repeat rule.
        assertEquals(emptyList<String>(), tick(turn.copy(stepIndex = 3)))
        WatchVoiceNavigator.setLocalMuted(false)

        assertEquals(listOf("audio/common/waze_to_goal.mp3", "audio/nav_vi/arrived.mp3"),
            tick(NavTelemetry(isNavigating = true, maneuver = ManeuverType.ARRIVE, remainingMeters = 20, stepIndex = 4)))
    }

    private fun tick(t: NavTelemetry): List<String> {
        played.clear()
        WatchVoiceNavigator.evaluateAndSpeak(t)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return played.toList()
    }
}
