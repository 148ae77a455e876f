/*
 * Receives messages from paired Wear OS devices and forwards only those on the NavPaths.COMMAND
 * path, decoding the payload as UTF-8 text and passing it with this service as context to
 * WearSyncManager.handleRemoteCommand.
 */
package com.ixronor.watchnav.mobile.sync

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.ixronor.watchnav.shared.NavPaths

/**
 * 워치가 보낸 명령을 수신하여 WearSyncManager.handleRemoteCommand()로 전달.
 */
class MobileWearCommandService : WearableListenerService() {
    override fun onMessageReceived(event: MessageEvent) {
        super.onMessageReceived(event)
        if (event.path != NavPaths.COMMAND) return
        val command = String(event.data, Charsets.UTF_8)
        WearSyncManager.handleRemoteCommand(this, command)
    }
}
