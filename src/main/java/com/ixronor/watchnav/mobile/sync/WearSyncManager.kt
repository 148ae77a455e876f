/*
 * Keeps the phone linked to a watch and pushes navigation data to it over whichever transport
 * works. refreshConnectedWatch tries the Wear OS node list first, then a Bluetooth RFCOMM socket
 * to a bonded device, then a TCP socket to an emulator bridge, and records the outcome in
 * lastSyncDiag and NavigationStateHolder. The send methods deliver each payload to every cached
 * Wear OS node through the message client, then also write it as a framed packet on a direct
 * socket; telemetry additionally goes to GarminSyncManager. Socket fields are guarded by
 * socketLock, and each opened socket gets a daemon reader thread that turns incoming command
 * packets into service intents and clears the fields when its stream fails.
 */
package com.ixronor.watchnav.mobile.sync

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.ixronor.watchnav.mobile.service.NavigationForegroundService
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.shared.NavPaths
import com.ixronor.watchnav.shared.NavTelemetry
import com.google.android.gms.wearable.Wearable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

object WearSyncManager {

    /**
     * IDs from the last successful connectedNodes query. A failed query leaves the old list in
     * place rather than clearing it.
     */
    @Volatile private var cachedNodeIds: List<String> = emptyList()
    /**
     * Also set by ensureNodes just before it triggers a refresh, so a failing query still counts
     * toward the 10-second throttle.
     */
    private var lastNodeRefreshMs: Long = 0L

    private var btSocket: BluetoothSocket? = null
    private var btOut: DataOutputStream? = null
    private var btDeviceName: String? = null
    /**
     * Time of the last real Bluetooth connect attempt, used for the 3.5-second throttle that force
     * bypasses.
     */
    private var lastBtAttemptMs: Long = 0L

    private var bridgeSocket: java.net.Socket? = null
    private var bridgeOut: DataOutputStream? = null
    /**
     * Monitor for all socket fields. synchronized is reentrant, so sendViaDirectBridges can call
     * ensureBluetoothBridge and ensureTcpBridge while already holding it.
     */
    private val socketLock = Any()

    /**
     * Short status text for display. It is volatile so UI threads see writes made on IO and reader
     * threads.
     */
    @Volatile
    var lastSyncDiag: String = "Đang tìm đồng hồ..."
        private set

    /**
     * Returns the display name from the first transport that succeeds, or null after all three
     * fail. force only bypasses the Bluetooth retry throttle.
     */
    suspend fun refreshConnectedWatch(context: Context, force: Boolean = false): String? = withContext(Dispatchers.IO) {
        val nodes = try {
            Wearable.getNodeClient(context).connectedNodes.await().also {
                cachedNodeIds = it.map { n -> n.id }
                lastNodeRefreshMs = System.currentTimeMillis()
            }
        } catch (_: Exception) {
            emptyList()
        }
        // Only the first node's name is shown, although the send methods target every cached node.
        val connectedName = nodes.firstOrNull()?.displayName
        if (connectedName != null) {
            lastSyncDiag = "WearOS OK"
            NavigationStateHolder.setConnectedWatch(connectedName)
            return@withContext connectedName
        }

        // Bluetooth is tried only when no Wear OS node answered.
        val btName = ensureBluetoothBridge(context, force)
        if (btName != null) {
            lastSyncDiag = "BT OK"
            NavigationStateHolder.setConnectedWatch(btName)
            return@withContext btName
        }

        // Emulator bridge (Chỉ TCP nếu BT lỗi)
        if (ensureTcpBridge(context)) {
            val emulatorName = "Wear OS (Máy ảo)"
            lastSyncDiag = "TCP Emulator OK"
            NavigationStateHolder.setConnectedWatch(emulatorName)
            return@withContext emulatorName
        }

        // Clears the shown watch so the UI does not keep reporting a stale connection.
        NavigationStateHolder.setConnectedWatch(null)
        return@withContext null
    }

    /**
     * Serializes once, then runCatching per node so one failing node does not stop delivery to the
     * rest or abort the direct-bridge write.
     */
    suspend fun sendTelemetry(context: Context, telemetry: NavTelemetry) = withContext(Dispatchers.IO) {
        val payload = telemetry.toJsonBytes()
        ensureNodes(context)
        if (cachedNodeIds.isEmpty()) {
            sendViaDirectBridges(context, NavPaths.PACKET_TYPE_TELEMETRY, payload)
            GarminSyncManager.sendTelemetry(context, telemetry)
            return@withContext
        }
        val msgClient = Wearable.getMessageClient(context)
        cachedNodeIds.forEach { nodeId ->
            runCatching { msgClient.sendMessage(nodeId, NavPaths.TELEMETRY, payload).await() }
        }
        // Even when Wear OS nodes are known, also push to any direct-connected bridge.
        sendViaDirectBridges(context, NavPaths.PACKET_TYPE_TELEMETRY, payload)
        GarminSyncManager.sendTelemetry(context, telemetry)
    }

    /**
     * Same delivery order as telemetry, but the frame is not forwarded to GarminSyncManager.
     */
    suspend fun sendMapFrame(context: Context, webpBytes: ByteArray) = withContext(Dispatchers.IO) {
        ensureNodes(context)
        if (cachedNodeIds.isEmpty()) {
            sendViaDirectBridges(context, NavPaths.PACKET_TYPE_MAP_FRAME, webpBytes)
            return@withContext
        }
        val msgClient = Wearable.getMessageClient(context)
        cachedNodeIds.forEach { nodeId ->
            runCatching { msgClient.sendMessage(nodeId, NavPaths.MAP_FRAME, webpBytes).await() }
        }
        sendViaDirectBridges(context, NavPaths.PACKET_TYPE_MAP_FRAME, webpBytes)
    }

    suspend fun sendHeartbeat(context: Context) = withContext(Dispatchers.IO) {
        // A one-byte payload; on a direct socket it goes out as a 6-byte frame: type, 00 00 00 01,
        // 01.
        val heartbeat = ByteArray(1) { 0x01 }
        ensureNodes(context)
        if (cachedNodeIds.isEmpty()) {
            sendViaDirectBridges(context, NavPaths.PACKET_TYPE_HEARTBEAT, heartbeat)
            return@withContext
        }
        val msgClient = Wearable.getMessageClient(context)
        cachedNodeIds.forEach { nodeId ->
            runCatching {
                msgClient.sendMessage(nodeId, NavPaths.HEARTBEAT, heartbeat).await()
            }
        }
        sendViaDirectBridges(context, NavPaths.PACKET_TYPE_HEARTBEAT, heartbeat)
    }

    /**
     * Skips the query while a direct socket is connected or nodes are cached. Otherwise it
     * throttles to one refresh per 10 s: with an empty cache and the last refresh at t=0, a send
     * at t=8000 returns at once, while one at t=10001 stamps the time and refreshes. That refresh
     * may itself open a Bluetooth or TCP bridge.
     */
    private suspend fun ensureNodes(context: Context) {
        if (btSocket?.isConnected == true || bridgeSocket?.isConnected == true) return
        val now = System.currentTimeMillis()
        if (cachedNodeIds.isNotEmpty() || now - lastNodeRefreshMs <= 10_000L) return
        lastNodeRefreshMs = now
        refreshConnectedWatch(context, force = false)
    }

    /**
     * Holds socketLock for the whole attempt, including blocking connect calls, so sends on other
     * threads wait until it finishes.
     */
    private fun ensureBluetoothBridge(context: Context, force: Boolean = false): String? = synchronized(socketLock) {
        if (btSocket?.isConnected == true) return btDeviceName
        val hasConnectPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        if (!hasConnectPermission) {
            lastSyncDiag = "Thiếu quyền Bluetooth"
            return null
        }

        val now = System.currentTimeMillis()
        // Example: with an attempt at t=1000 and a call at t=4000, 3000 < 3500, so it returns null
        // without touching lastSyncDiag.
        if (!force && now - lastBtAttemptMs < 3500L) return null
        lastBtAttemptMs = now

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: run {
            lastSyncDiag = "Máy không có BT"
            return null
        }
        if (!adapter.isEnabled) {
            lastSyncDiag = "Chưa bật Bluetooth"
            return null
        }
        // bondedDevices can throw when permission is missing; runCatching turns that into an empty
        // list.
        val bonded = runCatching { adapter.bondedDevices?.toList().orEmpty() }.getOrDefault(emptyList())
        if (bonded.isEmpty()) {
            lastSyncDiag = "Chưa ghép đôi BT"
            return null
        }
        // Ongoing discovery slows RFCOMM connects, so it is cancelled first.
        runCatching { if (adapter.isDiscovering) adapter.cancelDiscovery() }

        // Ưu tiên thiết bị đeo, sau đó thiết bị có tên giống đồng hồ
        val candidates = bonded.sortedByDescending { bondedDevice ->
            val deviceName = bondedDevice.name.orEmpty().lowercase()
            // Wearable device class scores 3, a watch-like name scores 2 and anything else 0.
            // sortedByDescending is stable, so ties keep their bonded order.
            when {
                bondedDevice.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.WEARABLE -> 3
                deviceName.contains("watch") ||
                    deviceName.contains("wear") ||
                    deviceName.contains("galaxy") ||
                    deviceName.contains("pixel") ||
                    deviceName.contains("ticwatch") ||
                    deviceName.contains("huawei") ||
                    deviceName.contains("xiaomi") ||
                    deviceName.contains("oppo") ||
                    deviceName.contains("band") -> 2
                else -> 0
            }
        }
        val uuid = java.util.UUID.fromString(NavPaths.BT_SPP_UUID)

        // Each failed device overwrites this, so only the last error survives. With three failures
        // the status becomes "BT(3): " plus the third message, cut to 28 characters.
        var lastErr = "Chưa mở app trên ĐH"
        for (device in candidates) {
            var socketCreated: BluetoothSocket? = null
            try {
                // The insecure variant connects without requiring an authenticated link key.
                // connect() blocks until it succeeds or throws.
                val socket = device.createInsecureRfcommSocketToServiceRecord(uuid)
                socketCreated = socket
                socket.connect()
                btSocket = socket
                btOut = DataOutputStream(socket.outputStream)
                val label = "${device.name ?: "Watch"} (BT)"
                btDeviceName = label
                lastSyncDiag = "BT OK"
                val appContext = context.applicationContext
                val inputStream = socket.inputStream
                // The reader thread owns the input stream from here. Its failure path closes the
                // socket and nulls btSocket, btOut and btDeviceName while they still hold it.
                listenReverseCommands(appContext, inputStream, socket) { synchronized(socketLock) { if (btSocket === socket) closeBtBridge() } }
                NavigationStateHolder.setConnectedWatch(label)
                return label
            } catch (err: Exception) {
                lastErr = err.message?.take(28) ?: "Lỗi kết nối BT"
                // Closes the half-opened socket before trying the next candidate.
                runCatching { socketCreated?.close() }
            }
        }
        lastSyncDiag = "BT(${candidates.size}): $lastErr"
        return null
    }

    private fun ensureTcpBridge(context: Context): Boolean = synchronized(socketLock) {
        // isConnected stays true after a socket is closed, so isClosed is also checked to detect a
        // dead bridge.
        if (bridgeSocket?.isConnected == true && bridgeSocket?.isClosed == false) return true
        // 10.0.2.2: alias IP luôn trỏ máy dev (host) từ bên trong emulator Android; the
        // watchnav.emulatorHost property points it elsewhere (runs and tests here use 127.0.0.1).
        val hosts = listOf("127.0.0.1", System.getProperty("watchnav.emulatorHost") ?: "10.0.2.2")
        hosts.forEach { host ->
            try {
                val socket = java.net.Socket()
                socket.tcpNoDelay = true
                // The 300 ms timeout bounds each host, so a full miss costs at most about 600 ms
                // while holding socketLock.
                socket.connect(java.net.InetSocketAddress(host, NavPaths.EMULATOR_BRIDGE_PORT), 300)
                bridgeSocket = socket
                bridgeOut = DataOutputStream(socket.outputStream)
                // Khởi tạo listener cho kênh TCP (Giả lập)
                listenReverseCommands(context.applicationContext, socket.getInputStream(), socket) {
                    // The identity check keeps an old reader thread from closing a newer bridge
                    // that replaced its socket.
                    synchronized(socketLock) { if (bridgeSocket === socket) closeTcpBridge() }
                }
                NavigationStateHolder.setConnectedWatch("Wear OS (Máy ảo)")
                return true
            } catch (_: Exception) { /* thử host tiếp theo */ }
        }
        return false
    }

    /**
     * Bluetooth is tried first. If it is throttled, missing or fails to write, the failed socket
     * is closed and TCP gets the packet instead. Each call may start a Bluetooth connect attempt,
     * limited by the 3.5-second throttle.
     */
    private fun sendViaDirectBridges(context: Context, packetType: Byte, data: ByteArray) = synchronized(socketLock) {
        // 1. Ưu tiên BT (Dành cho WearOS thật)
        var sent = false
        if (ensureBluetoothBridge(context) != null) {
            sent = writePacket(btOut, packetType, data)
            if (!sent) closeBtBridge()
        }

        // 2. Fallback TCP (Chỉ cho Emulator)
        if (!sent && ensureTcpBridge(context)) {
            sent = writePacket(bridgeOut, packetType, data)
            if (!sent) closeTcpBridge()
        }
    }

    /**
     * Frame: 1 type byte, a 4-byte big-endian length from DataOutputStream, then the payload. The
     * reader thread parses the same layout. It returns false on any I/O error so the caller can
     * drop the socket.
     */
    private fun writePacket(out: DataOutputStream?, packetType: Byte, data: ByteArray): Boolean {
        if (out == null) return false
        return try {
            out.writeByte(packetType.toInt())
            out.writeInt(data.size)
            out.write(data)
            out.flush()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Called with socketLock held. Nulling the fields makes the next isConnected check fail, which
     * forces a reconnect.
     */
    private fun closeBtBridge() {
        runCatching { btSocket?.close() }
        btSocket = null
        btOut = null
        btDeviceName = null
    }

    private fun closeTcpBridge() {
        runCatching { bridgeSocket?.close() }
        bridgeSocket = null
        bridgeOut = null
    }

    private fun listenReverseCommands(appContext: Context, inStream: java.io.InputStream, closer: java.io.Closeable, onClosed: () -> Unit) {
        // A daemon thread, so it never keeps the process alive. It blocks on reads until the peer
        // sends or the stream fails.
        Thread {
            try {
                val input = DataInputStream(inStream)
                while (true) {
                    val type = input.readByte()
                    val length = input.readInt()
                    // Only payloads of 1 to 4096 bytes are read into a buffer. Any read error or
                    // end of stream drops out of the loop, closes the socket and clears the bridge
                    // fields if they still hold this socket.
                    if (length !in 1..4096) continue
                    val bytes = ByteArray(length)
                    input.readFully(bytes)
                    // Packets of other types within the size range are read fully and discarded.
                    if (type == NavPaths.PACKET_TYPE_COMMAND) {
                        val cmd = String(bytes, StandardCharsets.UTF_8)
                        handleRemoteCommand(appContext, cmd)
                    }
                }
            } catch (_: Exception) {
                runCatching { closer.close() }
                // Runs only after the loop fails. The callback checks socket identity under
                // socketLock before clearing the shared fields.
                onClosed()
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Maps each known command string to a service action delivered through startService.
     * Unrecognised strings fall through the when and do nothing.
     */
    fun handleRemoteCommand(appContext: Context, cmd: String) {
        when (cmd) {
            NavPaths.CMD_STOP_NAV -> {
                val stopIntent = Intent(appContext, NavigationForegroundService::class.java).apply {
                    action = NavigationForegroundService.ACTION_STOP
                }
                appContext.startService(stopIntent)
            }
            NavPaths.CMD_UNMUTE_VOICE -> {
                val unmuteIntent = Intent(appContext, NavigationForegroundService::class.java).apply {
                    action = NavigationForegroundService.ACTION_UNMUTE_VOICE
                }
                appContext.startService(unmuteIntent)
            }
            NavPaths.CMD_MUTE_VOICE -> {
                val muteIntent = Intent(appContext, NavigationForegroundService::class.java).apply {
                    action = NavigationForegroundService.ACTION_MUTE_VOICE
                }
                appContext.startService(muteIntent)
            }
        }
    }
}
