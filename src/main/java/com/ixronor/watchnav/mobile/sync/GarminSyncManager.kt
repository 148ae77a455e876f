/*
 * Pushes navigation telemetry from the phone to connected Garmin watches through the Connect IQ
 * SDK. sendTelemetry first calls ensureInit, which creates one wireless ConnectIQ instance and
 * posts its initialize call to the main looper. The listener callbacks set sdkReady, and every
 * send returns early until onSdkReady has fired. Each send packs the telemetry into a short-keyed
 * map and delivers it to each device the SDK lists as connected, ignoring errors per device.
 */
package com.ixronor.watchnav.mobile.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.NavTelemetry
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp

/**
 * 가민 Connect IQ 동기화. init은 1회, SDK가 준비되지 않은 상태에서는 전송 skip.
 */
object GarminSyncManager {
    private val iqApp = IQApp(GARMIN_APP_ID)
    private var connectIQ: ConnectIQ? = null
    @Volatile private var initStarted = false
    @Volatile private var sdkReady = false

    private const val GARMIN_APP_ID = "CONNECT_IQ_APP_ID_PLACEHOLDER"

    fun ensureInit(context: Context) {
        // The unlocked check is the fast path, and the second check inside the lock lets only one
        // of two racing first calls create the instance. initStarted is set before the try, so a
        // failed getInstance is never retried.
        if (initStarted) return
        synchronized(this) {
            if (initStarted) return
            initStarted = true
            try {
                val iq = ConnectIQ.getInstance(context.applicationContext, ConnectIQ.IQConnectType.WIRELESS)
                connectIQ = iq
                // The SDK creates a Handler in initialize, so it runs on the main looper, whatever
                // thread sends the first telemetry.
                Handler(Looper.getMainLooper()).post {
                    runCatching {
                        iq.initialize(context.applicationContext, true, object : ConnectIQ.ConnectIQListener {
                            override fun onSdkReady() { sdkReady = true }
                            override fun onInitializeError(status: ConnectIQ.IQSdkErrorStatus) { sdkReady = false }
                            override fun onSdkShutDown() { sdkReady = false }
                        })
                    }
                }
            } catch (_: Throwable) {}
        }
    }

    fun sendTelemetry(context: Context, t: NavTelemetry) {
        ensureInit(context)
        // connectIQ stays null if getInstance threw, and sdkReady stays false until initialize
        // reports ready, so early telemetry is dropped, not queued.
        val iq = connectIQ ?: return
        if (!sdkReady) return

        // For example, OFF_ROUTE sends 6, and any type not listed sends 0.
        val hzCode = when (t.hazardType) {
            HazardType.SPEED_CAMERA -> 1
            HazardType.RED_LIGHT_CAMERA -> 2
            HazardType.TRAFFIC_LIGHT -> 3
            HazardType.WAZE_POLICE -> 4
            HazardType.WAZE_HAZARD -> 5
            HazardType.OFF_ROUTE -> 6
            else -> 0
        }
        // eta is sent as etaMinutes times 60, so 12 becomes 720.
        val payload = hashMapOf<String, Any>(
            "nav" to t.isNavigating,
            "m" to t.maneuver.ordinal,
            "sd" to t.stepDistanceMeters,
            "st" to t.streetName,
            "spd" to t.speedKmh,
            "lim" to t.speedLimitKmh,
            "rem" to t.remainingMeters,
            "eta" to (t.etaMinutes * 60),
            "hz" to hzCode,
            "hzd" to t.hazardDistanceMeters,
        )

        try {
            val devices = iq.connectedDevices ?: return
            for (device in devices) {
                try {
                    iq.sendMessage(device, iqApp, payload, null)
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {}
    }
}
