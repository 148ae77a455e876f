package com.ixronor.watchnav.wear

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import com.ixronor.watchnav.shared.NavTelemetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Trạng thái chung của đồng hồ: các đường nhận (Wear, TCP, Bluetooth) ghi vào đây,
 * màn hình dẫn đường đọc ra. Thời gian tính bằng SystemClock.elapsedRealtime().
 */
object WatchStateBus {

    /** Khung bản đồ đã giải mã và thời điểm nhận. */
    class MapFrame(val bitmap: Bitmap, val receivedAtMs: Long)

    private val _telemetry = MutableStateFlow(NavTelemetry())
    val telemetry: StateFlow<NavTelemetry> = _telemetry.asStateFlow()

    private val _mapFrame = MutableStateFlow<MapFrame?>(null)
    val mapFrame: StateFlow<MapFrame?> = _mapFrame.asStateFlow()

    /** Lần cuối nhận được gói tin hoặc heartbeat; 0 = chưa nhận gì. */
    private val _lastLinkMs = MutableStateFlow(0L)
    val lastLinkMs: StateFlow<Long> = _lastLinkMs.asStateFlow()

    @Volatile
    var isActivityVisible: Boolean = false

    val latestTelemetry: NavTelemetry get() = _telemetry.value

    fun postTelemetry(t: NavTelemetry) {
        // Hết dẫn đường thì bỏ khung bản đồ cũ.
        if (!t.isNavigating) _mapFrame.value = null
        _telemetry.value = t
        recordHeartbeat()
    }

    /** Giải mã WebP; byte không giải mã được thì bỏ qua. */
    fun decodeAndPostMapFrame(bytes: ByteArray) {
        val bmp = runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull() ?: return
        _mapFrame.value = MapFrame(bmp, SystemClock.elapsedRealtime())
        recordHeartbeat()
    }

    fun recordHeartbeat() {
        _lastLinkMs.value = SystemClock.elapsedRealtime()
    }
}
