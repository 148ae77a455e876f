/*
 * Feeds WatchHaptics a scripted series of telemetry values and records whether the vibrator
 * started for each one, so only new events should vibrate. fires() cancels the vibrator before
 * every call so that isVibrating reflects that call alone. All calls share one WatchHaptics, and
 * its memory of what it has already signalled is what the sequence exercises.
 */
package com.ixronor.watchnav.wear

import android.os.Vibrator
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One vibration per new event (turn close ahead, new hazard, overspeed onset), none on repeats. */
@RunWith(RobolectricTestRunner::class)
class WatchHapticsTest {

    @Test
    fun vibratesOncePerNewEvent() {
        val app = RuntimeEnvironment.getApplication()
        val vibrator = app.getSystemService(Vibrator::class.java)
        val haptics = WatchHaptics(app)
        fun fires(t: NavTelemetry): Boolean {
            vibrator.cancel()
            haptics.evaluateAndVibrate(t)
            return shadowOf(vibrator).isVibrating
        }
        val far = NavTelemetry(isNavigating = true, maneuver = ManeuverType.TURN_LEFT, stepDistanceMeters = 400,
            stepIndex = 3, speedKmh = 40, speedLimitKmh = 50)
        val near = far.copy(stepDistanceMeters = 90)
        val cam = near.copy(hazardType = HazardType.SPEED_CAMERA, hazardText = "Camera · 200 m", hazardDistanceMeters = 200)
        val fast = cam.copy(speedKmh = 70)

        val got = listOf(
            fires(far), fires(near), fires(near.copy(stepDistanceMeters = 40)), // turn: once per step
            fires(near.copy(stepIndex = 4)),
            fires(cam.copy(stepIndex = 4)), fires(cam.copy(stepIndex = 4, hazardText = "Camera · 150 m")),
            fires(fast.copy(stepIndex = 4)), fires(fast.copy(stepIndex = 4)), // overspeed: onset only
            fires(cam.copy(stepIndex = 4)), fires(fast.copy(stepIndex = 4)),
            fires(NavTelemetry()), fires(cam.copy(stepIndex = 4)), // navigation ended: everything is new again
        )
        // The expected values in order: the far turn is quiet, and 90 m fires. 40 m on the same
        // step is quiet, and step 4 fires. A new camera fires, but a changed camera text does not.
        // Overspeed fires at onset only, and overspeed fires again after dropping back. Idle
        // telemetry is quiet and clears memory, so the camera fires once more.
        assertEquals(listOf(false, true, false, true, true, false, true, false, false, true, false, true), got)
    }
}
