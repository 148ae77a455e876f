package com.ixronor.watchnav.wear

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry

/**
 * Rung trên đồng hồ, mỗi sự kiện mới đúng một lần (giống luật của WatchVoiceNavigator):
 * cảnh báo mới xuất hiện, bắt đầu quá tốc độ, sắp tới chỗ rẽ của một stepIndex.
 */
class WatchHaptics(context: Context) {

    private val vibrator: Vibrator? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Vibrator::class.java)
        }
    }.getOrNull()

    private var lastHazardKey = ""
    private var wasOverSpeed = false
    private var lastTurnStepIdx = -1

    @Synchronized
    fun evaluateAndVibrate(t: NavTelemetry) {
        if (!t.isNavigating) {
            lastHazardKey = ""
            wasOverSpeed = false
            lastTurnStepIdx = -1
            return
        }

        // Quá tốc độ: chỉ rung ở cạnh lên.
        val overSpeedNow = t.isOverSpeed && !wasOverSpeed
        wasOverSpeed = t.isOverSpeed

        // Cảnh báo: khóa theo loại + phần chữ trước " ·" (phần sau thường là khoảng cách).
        var hazardNow = false
        if (t.hazardType == HazardType.NONE || t.hazardType == HazardType.OVERSPEED) {
            lastHazardKey = ""
        } else {
            val key = "${t.hazardType.name}:${t.hazardText.substringBefore(" ·")}"
            if (key != lastHazardKey) {
                lastHazardKey = key
                hazardNow = true
            }
        }

        // Rẽ gần tới: một lần cho mỗi stepIndex.
        var turnNow = false
        if (t.maneuver != ManeuverType.STRAIGHT && t.maneuver != ManeuverType.ARRIVE &&
            t.stepDistanceMeters in 0..TURN_NEAR_M && t.stepIndex != lastTurnStepIdx
        ) {
            lastTurnStepIdx = t.stepIndex
            turnNow = true
        }

        val pattern = when {
            overSpeedNow -> longArrayOf(0, 400, 150, 400)
            hazardNow -> longArrayOf(0, 200, 100, 200)
            turnNow -> longArrayOf(0, 150)
            else -> return
        }
        vibrate(pattern)
    }

    private fun vibrate(pattern: LongArray) {
        val v = vibrator ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(pattern, -1)
            }
        }
    }

    companion object {
        /** Khoảng cách (m) coi là "sắp rẽ". */
        const val TURN_NEAR_M = 100
    }
}
