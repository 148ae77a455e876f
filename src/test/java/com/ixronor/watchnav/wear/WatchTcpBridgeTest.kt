package com.ixronor.watchnav.wear

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ixronor.watchnav.shared.NavPaths
import com.ixronor.watchnav.shared.NavTelemetry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket

/**
 * Packets over a real socket to port 19890 reach the screen, and a watch button's command comes
 * back over the same socket; only loopback is served. The server binds the port once per JVM, in the first sandbox that opens the
 * watch screen: robolectric.properties gives every test the same sandbox, and all socket checks are here.
 */
@RunWith(RobolectricTestRunner::class)
class WatchTcpBridgeTest {

    @Test
    fun socketCarriesTelemetryFrameAndCommand() {
        WatchTcpBridgeServer.ensureStarted(RuntimeEnvironment.getApplication())
        val sock = connect()
        sock.soTimeout = 5000
        // Any address but 127.0.0.1 (on Linux every 127.x reaches this machine) stands for a peer on the network.
        assertTrue(runCatching { Socket("127.0.0.2", NavPaths.EMULATOR_BRIDGE_PORT).close() }.isFailure)
        val out = DataOutputStream(sock.getOutputStream())
        fun send(type: Byte, payload: ByteArray) {
            out.writeByte(type.toInt()); out.writeInt(payload.size); out.write(payload); out.flush()
        }
        val nav = NavTelemetry(isNavigating = true, stepDistanceMeters = 650, streetName = "Nguyễn Huệ")
        val webp = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP_LOSSY, 80, it)
        }.toByteArray()
        send(NavPaths.PACKET_TYPE_TELEMETRY, nav.toJsonBytes())
        send(NavPaths.PACKET_TYPE_MAP_FRAME, webp)
        val deadline = System.currentTimeMillis() + 5000
        while ((WatchStateBus.latestTelemetry != nav || WatchStateBus.mapFrame.value == null) &&
            System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

        val activity = Robolectric.buildActivity(WatchNavActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivMapCrop).visibility)
        assertEquals("Nguyễn Huệ", activity.findViewById<TextView>(R.id.tvWatchStreet).text.toString())

        val expected = if (WatchVoiceNavigator.isLocalMuted) NavPaths.CMD_UNMUTE_VOICE else NavPaths.CMD_MUTE_VOICE
        activity.findViewById<View>(R.id.btnWatchMute).performClick()
        val ins = DataInputStream(sock.getInputStream())
        assertEquals(NavPaths.PACKET_TYPE_COMMAND, ins.readByte())
        val cmd = ByteArray(ins.readInt()).also { ins.readFully(it) }
        assertEquals(expected, String(cmd, Charsets.UTF_8))
        sock.close()
    }

    /** The server thread binds the port shortly after ensureStarted. */
    private fun connect(): Socket {
        repeat(50) {
            runCatching { return Socket("127.0.0.1", NavPaths.EMULATOR_BRIDGE_PORT) }
            Thread.sleep(100)
        }
        return Socket("127.0.0.1", NavPaths.EMULATOR_BRIDGE_PORT)
    }
}
