/*
 * Serves the latest navigation telemetry as JSON to clients on the phone's loopback interface.
 * start() spawns one daemon thread that binds port 18765. For each accepted connection it writes a
 * single HTTP 200 response built from NavigationStateHolder's current value and closes the socket,
 * without reading the request. stop() clears the running flag and closes the socket, which makes
 * the blocked accept() throw and ends the loop. running and serverSocket are volatile because both
 * the caller's thread and the server thread use them.
 */
package com.ixronor.watchnav.mobile.sync

import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.NavTelemetry
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * 폰 로컬 전용 HTTP 브리지. 127.0.0.1에서만 연결을 받으며
 * 최신 NavTelemetry를 JSON으로 반환.
 */
object LocalWatchHttpServer {
    private const val PORT = 18765
    @Volatile private var running = false
    @Volatile private var serverSocket: ServerSocket? = null

    fun start() {
        // running is set before the thread is created, so a repeated start() returns at once while
        // a server is already active.
        if (running) return
        running = true
        thread(isDaemon = true, name = "WatchHttpBridge") {
            var ss: ServerSocket? = null
            try {
                ss = ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"))
                serverSocket = ss
                while (running) {
                    val sock = ss.accept()
                    try {
                        // A stalled client can hold this single-threaded loop for at most 1.5
                        // seconds per read before the exception path closes it.
                        sock.soTimeout = 1500
                        val json = buildTelemetryJson(NavigationStateHolder.telemetry.value)
                        val body = json.toByteArray(Charsets.UTF_8)
                        val header = buildString {
                            append("HTTP/1.1 200 OK\r\n")
                            append("Content-Type: application/json; charset=utf-8\r\n")
                            append("Cache-Control: no-store\r\n")
                            // The length counts UTF-8 bytes, not characters, so a Korean street
                            // name, at three bytes per syllable, is measured correctly.
                            append("Content-Length: ${body.size}\r\n")
                            append("Connection: close\r\n\r\n")
                        }.toByteArray(Charsets.US_ASCII)
                        BufferedOutputStream(sock.getOutputStream()).use { out ->
                            out.write(header)
                            out.write(body)
                            out.flush()
                        }
                    } catch (_: Exception) {
                        // 개별 연결 오류는 무시하고 다음 연결을 계속 받음
                    } finally {
                        runCatching { sock.close() }
                    }
                }
            } catch (_: Exception) {
            } finally {
                // However the loop exits, the state is reset so start() can run again, unless
                // stop() already did and a newer start() owns the socket now.
                if (serverSocket === ss) stop()
            }
        }
    }

    fun stop() {
        running = false
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    private fun buildTelemetryJson(t: NavTelemetry): String {
        // Uses the same hazard codes as the Garmin payload, and this JSON also carries stepIndex
        // and hazardText.
        val hzCode = when (t.hazardType) {
            HazardType.SPEED_CAMERA -> 1
            HazardType.RED_LIGHT_CAMERA -> 2
            HazardType.TRAFFIC_LIGHT -> 3
            HazardType.WAZE_POLICE -> 4
            HazardType.WAZE_HAZARD -> 5
            HazardType.OFF_ROUTE -> 6
            else -> 0
        }
        val obj = JSONObject()
        obj.put("nav", t.isNavigating)
        obj.put("m", t.maneuver.ordinal)
        obj.put("sd", t.stepDistanceMeters)
        obj.put("si", t.stepIndex)
        obj.put("st", t.streetName)
        obj.put("spd", t.speedKmh)
        obj.put("lim", t.speedLimitKmh)
        obj.put("rem", t.remainingMeters)
        obj.put("eta", t.etaMinutes * 60)
        obj.put("hz", hzCode)
        obj.put("hzd", t.hazardDistanceMeters)
        obj.put("hzt", t.hazardText)
        return obj.toString()
    }
}
