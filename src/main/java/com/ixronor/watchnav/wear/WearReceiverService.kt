/*
 * Receives Data Layer messages from the phone and routes them by path. Telemetry is parsed and
 * passed to the TCP bridge along with a haptics helper; map frames and heartbeats go to the state
 * bus.
 */
package com.ixronor.watchnav.wear

import com.ixronor.watchnav.shared.NavPaths
import com.ixronor.watchnav.shared.NavTelemetry
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

class WearReceiverService : WearableListenerService() {

    private lateinit var haptics: WatchHaptics

    override fun onCreate() {
        super.onCreate()
        // Built in onCreate, so it exists before any message arrives.
        haptics = WatchHaptics(applicationContext)
    }

    override fun onMessageReceived(event: MessageEvent) {
        super.onMessageReceived(event)
        // Messages on other paths are ignored.
        when (event.path) {
            NavPaths.TELEMETRY -> {
                val telemetry = NavTelemetry.fromJsonBytes(event.data)
                WatchTcpBridgeServer.handleIncomingTelemetry(applicationContext, telemetry, haptics)
            }
            NavPaths.MAP_FRAME -> WatchStateBus.decodeAndPostMapFrame(event.data)
            NavPaths.HEARTBEAT -> WatchStateBus.recordHeartbeat()
        }
    }
}
