/*
 * A process-wide singleton that holds the app's live navigation state: route, telemetry, vehicle
 * pose, connected watch, map theme, live alert, mirrored external navigation and voice mute. Each
 * value sits in a private MutableStateFlow that only this object's functions write. Each is
 * exposed read-only through asStateFlow, so collectors see the latest value and get every later
 * change. The map snapshot provider is a plain volatile slot rather than a flow, set by whichever
 * component can capture the map.
 */
package com.ixronor.watchnav.mobile.state

import android.graphics.Bitmap
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.ui.MapThemeMode
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.NavTelemetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NavigationStateHolder {

    private val _activeRoute = MutableStateFlow<ActiveRoute?>(null)
    val activeRoute: StateFlow<ActiveRoute?> = _activeRoute.asStateFlow()

    private val _telemetry = MutableStateFlow(NavTelemetry())
    val telemetry: StateFlow<NavTelemetry> = _telemetry.asStateFlow()

    /**
     * Starts at a fixed coordinate before any pose arrives, so readers that need a real position
     * should check lastGpsFix instead.
     */
    private val _vehiclePoint = MutableStateFlow(GeoPoint(10.762622, 106.68223))
    val vehiclePoint: StateFlow<GeoPoint> = _vehiclePoint.asStateFlow()

    // Last real GPS fix; null until the first one arrives.
    private val _lastGpsFix = MutableStateFlow<GeoPoint?>(null)
    val lastGpsFix: StateFlow<GeoPoint?> = _lastGpsFix.asStateFlow()

    private val _vehicleBearing = MutableStateFlow(0f)
    val vehicleBearing: StateFlow<Float> = _vehicleBearing.asStateFlow()

    private val _connectedWatchName = MutableStateFlow<String?>(null)
    val connectedWatchName: StateFlow<String?> = _connectedWatchName.asStateFlow()

    private val _mapTheme = MutableStateFlow(MapThemeMode.GOOGLE_BRIGHT)
    val mapTheme: StateFlow<MapThemeMode> = _mapTheme.asStateFlow()

    /** Captures a map snapshot and passes the resulting Bitmap to the given callback. */
    @Volatile
    var mapSnapshotProvider: (((Bitmap) -> Unit) -> Unit)? = null

    fun setRoute(route: ActiveRoute?) {
        _activeRoute.value = route
    }

    fun updateTelemetry(t: NavTelemetry) {
        _telemetry.value = t
    }

    /**
     * Pushes the vehicle pose. [isRealFix] = true also records the point as the last real GPS fix;
     * other callers pass false so they never overwrite it.
     */
    fun updateVehiclePose(point: GeoPoint, bearing: Float, isRealFix: Boolean = false) {
        // Point and bearing are two separate flows written one after the other, so a collector of
        // one may briefly pair it with the other's previous value.
        _vehiclePoint.value = point
        _vehicleBearing.value = bearing
        if (isRealFix) _lastGpsFix.value = point
    }

    fun setConnectedWatch(name: String?) {
        _connectedWatchName.value = name
    }

    fun cycleMapTheme(): MapThemeMode {
        // The order comes from MapThemeMode.next(); the new theme is returned so the caller can
        // react without reading the flow.
        val next = _mapTheme.value.next()
        _mapTheme.value = next
        return next
    }

    private val _wazeAlert = MutableStateFlow<WazeLiveAlert?>(null)
    val wazeAlert: StateFlow<WazeLiveAlert?> = _wazeAlert.asStateFlow()

    private val _externalMirror = MutableStateFlow<ExternalNavMirrorState?>(null)
    val externalMirror: StateFlow<ExternalNavMirrorState?> = _externalMirror.asStateFlow()

    private val _voiceMuted = MutableStateFlow(false)
    val voiceMuted: StateFlow<Boolean> = _voiceMuted.asStateFlow()

    fun postWazeAlert(type: HazardType, message: String) {
        // Stamps the alert with wall-clock time, which getFreshWazeAlert compares against.
        _wazeAlert.value = WazeLiveAlert(type, message, System.currentTimeMillis())
    }

    fun getFreshWazeAlert(): WazeLiveAlert? {
        val cur = _wazeAlert.value ?: return null
        // An alert posted at time T is returned up to T+25000 ms and null from T+25001 ms. The
        // stale alert stays in wazeAlert, so direct collectors still see it.
        return if (System.currentTimeMillis() - cur.timestampMs <= 25_000L) cur else null
    }

    fun updateExternalMirror(state: ExternalNavMirrorState?) {
        _externalMirror.value = state
    }

    fun setVoiceMuted(muted: Boolean) {
        _voiceMuted.value = muted
    }
}
