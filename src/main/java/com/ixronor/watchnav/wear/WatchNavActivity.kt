/*
 * Watch navigation screen that starts the phone bridge, sends the mute and close buttons to the
 * phone, and keeps its layout in step with WatchStateBus. Three coroutines in lifecycleScope run
 * until the activity is destroyed. The first syncs mute state and voice prompts from telemetry.
 * The second re-renders when telemetry, the map frame or the link time changes. The third
 * re-renders every second, so a quiet link or an old frame expires even when nothing arrives.
 * render reads the bus's current values rather than flow items, so any of them can call it, and
 * fill writes the same data into both the map layout and the no-map layout.
 */
package com.ixronor.watchnav.wear

import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.wearable.Wearable
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.NavPaths
import com.ixronor.watchnav.shared.NavTelemetry
import com.ixronor.watchnav.wear.databinding.ActivityWatchNavBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * Màn hình dẫn đường trên đồng hồ: đọc WatchStateBus, vẽ lại mỗi khi có telemetry,
 * khung bản đồ, heartbeat, và mỗi giây một lần để nhận ra mất kết nối.
 */
class WatchNavActivity : ComponentActivity() {

    private lateinit var binding: ActivityWatchNavBinding
    private var shownFrame: WatchStateBus.MapFrame? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWatchNavBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Máy chủ TCP/Bluetooth chỉ được khởi động ở đây.
        WatchTcpBridgeServer.ensureStarted(applicationContext)
        WatchVoiceNavigator.init(this)

        binding.btnWatchMute.setOnClickListener {
            // The toggle is based on the watch's own mute state and is applied locally at once.
            // The icon changes without waiting for telemetry from the phone.
            val mute = !WatchVoiceNavigator.isLocalMuted
            WatchVoiceNavigator.setLocalMuted(mute)
            sendCommand(if (mute) NavPaths.CMD_MUTE_VOICE else NavPaths.CMD_UNMUTE_VOICE)
            updateMuteIcon()
        }
        binding.btnWatchClose.setOnClickListener {
            WatchTcpBridgeServer.userDismissedNav = true
            sendCommand(NavPaths.CMD_STOP_NAV)
            finish()
        }
        updateMuteIcon()

        lifecycleScope.launch {
            // Theo trạng thái tắt tiếng của điện thoại chỉ khi nó đổi, để một telemetry gửi trước khi
            // điện thoại xử lý lệnh từ nút của đồng hồ không bỏ lần bấm đó.
            var phoneMuted = WatchStateBus.latestTelemetry.isVoiceMuted
            // A StateFlow hands the current value to a new collector first, and phoneMuted starts
            // from that value, so the first item changes nothing.
            WatchStateBus.telemetry.collect {
                if (it.isVoiceMuted != phoneMuted) {
                    phoneMuted = it.isVoiceMuted
                    WatchVoiceNavigator.setLocalMuted(phoneMuted)
                    updateMuteIcon()
                }
                WatchVoiceNavigator.evaluateAndSpeak(it)
            }
        }
        lifecycleScope.launch {
            // It does not matter which flow emitted, because render re-reads all current values.
            merge(WatchStateBus.telemetry, WatchStateBus.mapFrame, WatchStateBus.lastLinkMs)
                .collect { render() }
        }
        lifecycleScope.launch {
            while (true) {
                // These ticks let the stale and map-freshness checks change state even when no new
                // data arrives.
                delay(1000)
                render()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        WatchStateBus.isActivityVisible = true
    }

    override fun onPause() {
        WatchStateBus.isActivityVisible = false
        super.onPause()
    }

    private fun updateMuteIcon() {
        binding.btnWatchMute.setImageResource(
            if (WatchVoiceNavigator.isLocalMuted) R.drawable.ic_voice_off else R.drawable.ic_voice_on
        )
    }

    /** Gửi lệnh về điện thoại qua TCP/Bluetooth và qua Wear message client. */
    private fun sendCommand(cmd: String) {
        WatchTcpBridgeServer.sendCommandToPhone(cmd)
        val ctx = applicationContext
        val bytes = cmd.toByteArray(Charsets.UTF_8)
        // Không có Play services thì task thất bại (ApiException): bỏ qua.
        runCatching {
            Wearable.getNodeClient(ctx).connectedNodes.addOnSuccessListener { nodes ->
                nodes.forEach { node ->
                    runCatching { Wearable.getMessageClient(ctx).sendMessage(node.id, NavPaths.COMMAND, bytes) }
                }
            }
        }
    }

    private fun render() {
        val b = binding
        val t = WatchStateBus.latestTelemetry
        val now = SystemClock.elapsedRealtime()
        val link = WatchStateBus.lastLinkMs.value
        // Stale requires something to have been received: link 0 shows the waiting title instead
        // of lost connection. For example, a link at 10 000 ms counts as stale once now passes 10
        // 000 + STALE_TIMEOUT_MS.
        val stale = link > 0 && now - link > NavPaths.STALE_TIMEOUT_MS
        val frame = WatchStateBus.mapFrame.value
        // The map uses the same timeout, and the range also rejects a negative age. An old frame
        // switches to the no-map layout while navigation goes on.
        val mapFresh = frame != null && now - frame.receivedAtMs in 0..NavPaths.STALE_TIMEOUT_MS
        // A stale link hides navigation and shows the idle screen even if the last telemetry was
        // still navigating.
        val showNav = t.isNavigating && !stale

        b.idleContainer.visibility = visible(!showNav)
        b.tvIdleTitle.text = when {
            link == 0L -> "Đang chờ điện thoại..."
            stale -> "Mất kết nối"
            else -> "Chưa dẫn đường"
        }
        b.navOverlayContainer.visibility = visible(showNav && mapFresh)
        b.ivMapCrop.visibility = visible(showNav && mapFresh)
        b.navNoMapContainer.visibility = visible(showNav && !mapFresh)
        // This is an identity check, so the bitmap is set once per new MapFrame and not on every
        // tick.
        if (mapFresh && frame !== shownFrame) {
            shownFrame = frame
            b.ivMapCrop.setImageBitmap(frame.bitmap)
        }
        b.vAlertRing.visibility = visible(showNav && (t.hazardType != HazardType.NONE || t.isOverSpeed))
        if (!showNav) return

        // Both layouts are filled on every render, so switching between map and no-map never shows
        // old values.
        fill(t, b.arrowView, b.tvWatchStepDist, b.tvWatchStreet, b.tvWatchEta, b.tvWatchCurSpeed,
            b.tvWatchSpeedLimit, b.hazardClusterWatch, b.ivWatchHazard, b.tvWatchHazardDist)
        fill(t, b.arrowViewNoMap, b.tvWatchStepDistNoMap, b.tvWatchStreetNoMap, b.tvWatchEtaNoMap,
            b.tvWatchCurSpeedNoMap, b.tvWatchSpeedLimitNoMap, b.hazardClusterNoMap,
            b.ivWatchHazardNoMap, b.tvWatchHazardDistNoMap)
    }

    private fun fill(
        t: NavTelemetry, arrow: ManeuverArrowView, dist: TextView, street: TextView, eta: TextView,
        speed: TextView, limit: TextView, hazard: View, hazardIcon: ImageView, hazardDist: TextView,
    ) {
        arrow.maneuver = t.maneuver
        dist.text = t.formatStepDistance()
        street.text = t.streetName
        eta.text = t.formatEtaLine()
        speed.text = t.speedKmh.toString()
        speed.setTextColor(if (t.isOverSpeed) Color.RED else Color.WHITE)
        limit.text = t.speedLimitLabel()
        val icon = hazardIcon(t.hazardType)
        // hazardIcon returns null only for NONE, so the hazard cluster is hidden exactly when
        // there is no hazard.
        hazard.visibility = visible(icon != null)
        if (icon != null) {
            hazardIcon.setImageResource(icon)
            // Cảnh báo không có khoảng cách (quá tốc độ) thì hiện chữ.
            hazardDist.text = if (t.hazardDistanceMeters > 0) {
                NavTelemetry.formatMeters(t.hazardDistanceMeters)
            } else {
                t.hazardText
            }
        }
    }

    private fun hazardIcon(h: HazardType): Int? = when (h) {
        HazardType.NONE -> null
        HazardType.RED_LIGHT_CAMERA -> R.drawable.ic_hazard_red_light_camera
        HazardType.SPEED_CAMERA -> R.drawable.ic_hazard_speed_camera
        HazardType.TRAFFIC_LIGHT -> R.drawable.ic_hazard_traffic_light
        HazardType.WAZE_POLICE -> R.drawable.ic_hazard_police
        // The when has no else, so every HazardType value needs a branch here. Kinds without their
        // own drawable share the warning icon.
        HazardType.WAZE_HAZARD, HazardType.OVERSPEED, HazardType.OFF_ROUTE -> R.drawable.ic_hazard_warning
    }

    /**
     * GONE rather than INVISIBLE, so hidden containers take no layout space.
     */
    private fun visible(show: Boolean) = if (show) View.VISIBLE else View.GONE
}
