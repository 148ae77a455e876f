package com.ixronor.watchnav.wear

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.ixronor.watchnav.shared.NavPaths
import com.ixronor.watchnav.shared.NavTelemetry
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

/**
 * 워치 브릿지 서버.
 * - TCP(포트 19890): 지도·텔레메트리 수신.
 * - RFCOMM Bluetooth: 같은 패킷 형식을 받는 또 하나의 수신 경로.
 */
object WatchTcpBridgeServer {

    @Volatile
    private var started: Boolean = false

    /**
     * isNavigating 플래그의 상승 엣지(rising edge)를 감지하기 위한 직전 상태.
     */
    @Volatile
    private var wasNavigating: Boolean = false

    @Volatile
    var userDismissedNav: Boolean = false

    // 가장 최근에 연결된 폰의 출력 스트림 (역방향 전송용)
    @Volatile
    private var activeClientOut: DataOutputStream? = null

    fun sendCommandToPhone(cmd: String) {
        val out = activeClientOut ?: return
        val bytes = cmd.toByteArray(java.nio.charset.StandardCharsets.UTF_8)
        Thread {
            try {
                synchronized(out) {
                    out.writeByte(NavPaths.PACKET_TYPE_COMMAND.toInt())
                    out.writeInt(bytes.size)
                    out.write(bytes)
                    out.flush()
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun startBluetoothServer(appContext: Context, haptics: WatchHaptics) {
        Thread {
            val appUuid = UUID.fromString(NavPaths.BT_SPP_UUID)
            while (true) {
                try {
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    if (adapter == null || !adapter.isEnabled) {
                        Thread.sleep(5000) // 블루투스 꺼짐 혹은 미탑재 시 5초 대기 후 재시도
                        continue
                    }
                    // 폰이 접속할 RFCOMM 서버 소켓 열기
                    val serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(
                        "DongHoWatchNav",
                        appUuid
                    )
                    try {
                        while (adapter.isEnabled) {
                            val socket = serverSocket.accept() // 폰이 접속할 때까지 대기
                            val inStream = socket.inputStream
                            val outStream = socket.outputStream
                            handleStream(appContext, inStream, outStream, socket, haptics)
                        }
                    } finally {
                        try { serverSocket.close() } catch (_: Throwable) {}
                    }
                } catch (e: Exception) {
                    // 오류 시 3초 대기 후 재시도
                    Thread.sleep(3000)
                }
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    private fun handleStream(
        appContext: Context,
        inStream: InputStream,
        outStream: OutputStream,
        closer: java.io.Closeable,
        haptics: WatchHaptics
    ) {
        Thread {
            try {
                activeClientOut = DataOutputStream(outStream)
                val dis = DataInputStream(inStream)
                while (true) {
                    val type = dis.readByte()
                    val len = dis.readInt()
                    if (len !in 1..500000) break
                    val payload = ByteArray(len)
                    dis.readFully(payload)

                    if (type == NavPaths.PACKET_TYPE_TELEMETRY) {
                        val t = NavTelemetry.fromJsonBytes(payload)
                        handleIncomingTelemetry(appContext, t, haptics)
                    } else if (type == NavPaths.PACKET_TYPE_MAP_FRAME) {
                        WatchStateBus.decodeAndPostMapFrame(payload)
                    } else if (type == NavPaths.PACKET_TYPE_HEARTBEAT) {
                        WatchStateBus.recordHeartbeat()
                    }
                }
            } catch (_: Exception) {
            } finally {
                try { closer.close() } catch (_: Throwable) {}
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    /**
     * 공용 수신 핸들러: TCP·Bluetooth 어디로 들어와도 이 함수만 통과해서 처리한다.
     */
    fun handleIncomingTelemetry(appContext: Context, t: NavTelemetry, haptics: WatchHaptics) {
        // 엣지 감지: 꺼져 있던 제어 상태가 방금 켜진 첫 프레임에서만 내비를 띄운다.
        val navStartedNow = t.isNavigating && !wasNavigating
        wasNavigating = t.isNavigating
        if (navStartedNow) userDismissedNav = false
        WatchStateBus.postTelemetry(t)
        haptics.evaluateAndVibrate(t)

        // 텔레메트리가 지금 내비 시작을 신호하고, 내비 화면이 이미 앞에 떠 있지 않을 때만 워치 화면을 띄운다.
        if (navStartedNow &&
            !WatchStateBus.isActivityVisible
        ) launchWatchNav(appContext)
    }

    private fun launchWatchNav(appContext: Context) {
        val intent = Intent(appContext, WatchNavActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
        }
        runCatching { appContext.startActivity(intent) }
    }

    /** 서버 기동 — 앱 프로세스당 한 번만. */
    fun ensureStarted(appContext: Context) {
        if (started) return
        synchronized(this) {
            if (started) return
            started = true

            // 화면이 켜지면 조건부로 즉시 내비를 띄운다.
            val haptics = WatchHaptics(appContext)
            try {
                appContext.registerReceiver(object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context?, intent: Intent?) {
                        if (intent?.action == Intent.ACTION_SCREEN_ON) {
                            // 이미 내비 중이고, 사용자가 닫지 않았고, 내비 화면이 보이지 않을 때만 화면 띄움
                            if (WatchStateBus.latestTelemetry.isNavigating &&
                                !userDismissedNav &&
                                !WatchStateBus.isActivityVisible
                            ) {
                                launchWatchNav(appContext)
                            }
                        }
                    }
                }, IntentFilter(Intent.ACTION_SCREEN_ON))
            } catch (_: Throwable) {}

            // 1. TCP 서버
            Thread {
                try {
                    // Bound to loopback: the emulator's port forward arrives there, and no other
                    // device on the network can connect.
                    val server = ServerSocket(NavPaths.EMULATOR_BRIDGE_PORT, 50, InetAddress.getByName("127.0.0.1"))
                    while (true) {
                        val sock = server.accept()
                        sock.tcpNoDelay = true
                        val ins = sock.getInputStream()
                        val outs = sock.getOutputStream()
                        handleStream(appContext, ins, outs, sock, haptics)
                    }
                } catch (_: Exception) {
                }
            }.apply { isDaemon = true; start() }

            // 2. RFCOMM Bluetooth Bridge 서버
            startBluetoothServer(appContext, haptics)
        }
    }
}
