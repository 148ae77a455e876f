/*
 * Runs turn-by-turn guidance as an Android foreground service and pushes its state to a paired
 * watch. Location comes either from fused GPS updates or from a simulated drive along the active
 * route. Either source writes the vehicle pose into NavigationStateHolder, and a repeating tick
 * reads it back. Each tick builds NavTelemetry from the route geometry or from a mirrored external
 * navigation state, then fans it out to the ongoing notification, WearSyncManager, the voice
 * navigator and a throttled map-frame sender. Starting any mode first cancels the previous loop,
 * location callback and frame job through stopActiveLoops, so only one mode runs at a time.
 */
package com.ixronor.watchnav.mobile.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.ixronor.watchnav.mobile.MainActivity
import com.ixronor.watchnav.mobile.R
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.OsmPoi
import com.ixronor.watchnav.mobile.render.WatchCropGenerator
import com.ixronor.watchnav.mobile.render.WatchTileCache
import com.ixronor.watchnav.mobile.state.ExternalNavMirrorState
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.state.OfflineVietnamData
import com.ixronor.watchnav.mobile.state.RoadKnowledge
import com.ixronor.watchnav.mobile.sync.LocalWatchHttpServer
import com.ixronor.watchnav.mobile.sync.WearSyncManager
import com.ixronor.watchnav.mobile.ui.MapThemeMode
import com.ixronor.watchnav.wear.WatchVoiceNavigator
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class NavigationForegroundService : Service() {

    /**
     * NOTIF_ID is shared by startForeground and every later nm.notify call, so each live update
     * replaces the foreground notification instead of adding a new one.
     */
    companion object {
        private const val CHANNEL_ID = "navio_nav_live_v2"
        private const val NOTIF_ID = 1088

        const val ACTION_START_GPS = "com.ixronor.watchnav.START_GPS"
        const val ACTION_START_SIM = "com.ixronor.watchnav.START_SIM"
        const val ACTION_START_EXTERNAL_MIRROR = "com.ixronor.watchnav.START_EXTERNAL_MIRROR"
        const val ACTION_STOP = "com.ixronor.watchnav.STOP"
        const val ACTION_MUTE_VOICE = "com.ixronor.watchnav.MUTE_VOICE"
        const val ACTION_UNMUTE_VOICE = "com.ixronor.watchnav.UNMUTE_VOICE"

        /** The arrow glyph of a maneuver, as the notification and the phone screen show it. */
        fun maneuverArrow(maneuver: ManeuverType): String = when (maneuver) {
            ManeuverType.TURN_LEFT -> "\u21b0"
            ManeuverType.TURN_RIGHT -> "\u21b1"
            ManeuverType.SLIGHT_LEFT -> "\u2196"
            ManeuverType.SLIGHT_RIGHT -> "\u2197"
            ManeuverType.SHARP_LEFT -> "\u2bb0"
            ManeuverType.SHARP_RIGHT -> "\u2bb1"
            ManeuverType.UTURN -> "\u21b6"
            ManeuverType.ROUNDABOUT -> "\u27f3"
            ManeuverType.ARRIVE -> "\ud83c\udfc1"
            ManeuverType.STRAIGHT -> "\u2191"
        }
    }

    /**
     * SupervisorJob keeps one failed child (prefetch, heartbeat, frame send, reroute) from
     * cancelling the rest; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var fusedLocation: FusedLocationProviderClient
    private lateinit var powerManager: PowerManager

    /**
     * Written by the location callback on the main looper or by the playback coroutine, and read
     * by the tick on Dispatchers.Default.
     */
    private var currentSpeedKmh = 0
    private var hasSpeedFromGps = false
    private var locationCallback: LocationCallback? = null
    private var loopJob: Job? = null

    /**
     * Counts consecutive ticks (about 650 ms apart in GPS mode) spent beyond the off-route
     * threshold, not wall-clock seconds.
     */
    internal var offRouteSeconds = 0
    /**
     * Set when a reroute is launched and cleared in stopActiveLoops; while set, the hazard slot
     * shows the off-route banner.
     */
    @Volatile internal var isRerouting = false
    private var lastRerouteMs = 0L
    /**
     * Epoch time until which the off-route banner keeps showing after detection, even when
     * isRerouting is already false.
     */
    @Volatile private var offRouteBannerUntilMs = 0L
    /**
     * Base time for the notification chronometer; only startGpsLoop resets it, so simulated
     * playback keeps the earlier start time.
     */
    @Volatile private var navStartEpochMs = System.currentTimeMillis()

    /**
     * One hazard line for the telemetry; distanceM is 0 for overspeed, external alerts and the
     * empty NONE case.
     */
    private data class Hazard(
        val type: HazardType,
        val text: String,
        val distanceM: Int
    )

    /**
     * Starts the shared renderers, offline data, voice engine and local HTTP server once per
     * service instance, and creates the channel before any startForeground call needs it.
     */
    override fun onCreate() {
        super.onCreate()
        fusedLocation = LocationServices.getFusedLocationProviderClient(this)
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        WatchCropGenerator.init(this)
        OfflineVietnamData.ensureLoadedAsync(this)
        WatchVoiceNavigator.init(this)
        LocalWatchHttpServer.start()
        createChannel()
    }

    /**
     * Each start action calls startForeground with a placeholder notification before launching its
     * loop; the first tick then replaces it with live content under the same id.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_EXTERNAL_MIRROR -> {
                startForeground(NOTIF_ID, buildNotification("Đang đồng bộ trực tiếp từ GG Maps / Waze..."))
                startGpsLoop(isExternalMirror = true)
            }
            ACTION_START_GPS -> {
                startForeground(NOTIF_ID, buildNotification("Đang dẫn đường sang đồng hồ..."))
                startGpsLoop(isExternalMirror = false)
            }
            ACTION_START_SIM -> {
                startForeground(NOTIF_ID, buildNotification("Đang chạy thử trên tuyến đã chọn..."))
                startRouteTestPlayback()
            }
            ACTION_STOP -> stopAllAndClearWatch()
            // Mute state is written to the voice engine, to the state holder and into the current
            // telemetry, then sent to the watch at once rather than waiting for the next tick.
            ACTION_MUTE_VOICE, ACTION_UNMUTE_VOICE -> {
                val muted = intent.action == ACTION_MUTE_VOICE
                WatchVoiceNavigator.setLocalMuted(muted)
                NavigationStateHolder.setVoiceMuted(muted)
                val updated = NavigationStateHolder.telemetry.value.copy(isVoiceMuted = muted)
                NavigationStateHolder.updateTelemetry(updated)
                scope.launch { WearSyncManager.sendTelemetry(this@NavigationForegroundService, updated) }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; a restart with
        // a null intent matches no branch, so no loop is started.
        return START_STICKY
    }

    /**
     * GPS mode has two parts: the fused callback updates the pose asynchronously, and a separate
     * coroutine ticks every 650 ms using whatever pose is latest.
     */
    private fun startGpsLoop(isExternalMirror: Boolean) {
        stopActiveLoops()
        navStartEpochMs = System.currentTimeMillis()

        // High-accuracy updates every 650 ms, accepted as often as every 400 ms, so a fix usually
        // arrives between two ticks.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 650L)
            .setMinUpdateIntervalMillis(400L)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                val pt = GeoPoint(loc.latitude, loc.longitude)
                hasSpeedFromGps = loc.hasSpeed()
                // Location speed is in m/s; for example 10 m/s × 3.6 gives 36 km/h.
                currentSpeedKmh = if (loc.hasSpeed()) {
                    (loc.speed * 3.6f).roundToInt()
                } else 0
                // GPS bearing is unreliable when nearly stationary; keep the previous heading then.
                val bearing = if (loc.hasBearing() && currentSpeedKmh >= 3) {
                    loc.bearing
                } else {
                    NavigationStateHolder.vehicleBearing.value
                }
                NavigationStateHolder.updateVehiclePose(pt, bearing, true)
            }
        }

        // Any exception from requestLocationUpdates is swallowed, so the tick loop below still
        // starts and keeps syncing the last known pose.
        runCatching {
            fusedLocation.requestLocationUpdates(request, locationCallback!!, Looper.getMainLooper())
        }

        loopJob = scope.launch {
            while (isActive) {
                tickAndSyncToWatch(isExternalMirror)
                delay(650L)
            }
        }
    }

    /**
     * Plays the active route back at a fixed 36 km/h, moving the pose by interpolating along the
     * route geometry with one step every 500 ms.
     */
    private fun startRouteTestPlayback() {
        stopActiveLoops()
        loopJob = scope.launch {
            // The route and its geometry are read once, so a route replaced during playback is not
            // followed.
            val route = NavigationStateHolder.activeRoute.value ?: return@launch
            val pts = route.geometry
            if (pts.size < 2) return@launch

            var segIdx = 0
            var segProgressM = 0.0
            val testSpeedKmh = 36

            while (isActive && segIdx < pts.size - 1) {
                val a = pts[segIdx]
                val b = pts[segIdx + 1]
                // The 0.5 m floor keeps the ratio below from dividing by zero on duplicate points.
                val segLen = a.distanceToMeters(b).coerceAtLeast(0.5)
                val bearing = a.bearingTo(b)
                currentSpeedKmh = testSpeedKmh
                // 36 / 3.6 = 10 m/s, times 0.5 s per tick gives 5 m advanced per iteration, which
                // matches the 500 ms delay.
                val stepMetersPerTick = (testSpeedKmh / 3.6) * 0.5
                // Position is a linear blend of the two endpoints' lat/lon; for example 12 m into
                // a 24 m segment gives ratio 0.5, the midpoint.
                val ratio = (segProgressM / segLen).coerceIn(0.0, 1.0)
                val curLat = a.lat + (b.lat - a.lat) * ratio
                val curLon = a.lon + (b.lon - a.lon) * ratio
                NavigationStateHolder.updateVehiclePose(GeoPoint(curLat, curLon), bearing)
                tickAndSyncToWatch(false, isTestPlayback = true)
                segProgressM += stepMetersPerTick
                // Carries leftover distance across several short segments; for example progress 7
                // m against segments of 4 m and 6 m ends on the second segment with 3 m done.
                while (segIdx < pts.size - 1) {
                    val len = pts[segIdx].distanceToMeters(pts[segIdx + 1]).coerceAtLeast(0.5)
                    if (segProgressM < len) break
                    segProgressM -= len
                    segIdx++
                }
                delay(500L)
            }
            // After the last segment, one more tick at speed 0 sends a final stopped state.
            currentSpeedKmh = 0
            tickAndSyncToWatch(false, isTestPlayback = true)
        }
    }

    /**
     * Snapshot of the last frame sent to the watch; the tick compares against it to decide whether
     * a new frame is worth sending.
     */
    private var lastFrameSentMs = 0L
    internal var lastFramePosition: GeoPoint? = null
    private var lastFrameStepIdx = -1
    private var lastFrameBearing = 0f
    private var frameSendJob: Job? = null
    private var lastHeartbeatMs = 0L

    /**
     * Warms map tiles around the position, using satellite tiles when the satellite theme is on,
     * and then road coverage for that point.
     */
    private suspend fun prefetchTilesAt(pos: GeoPoint) {
        WatchTileCache.warmUpAround(pos, NavigationStateHolder.mapTheme.value == MapThemeMode.SATELLITE)
        EnsureRoadCoverage(pos).run()
    }

    /**
     * Runs one cycle: read the pose, route and mirror from the state holder, build telemetry, push
     * it out, and maybe send a map frame.
     */
    private suspend fun tickAndSyncToWatch(
        isExternalMirror: Boolean,
        isTestPlayback: Boolean = false
    ) {
        val pos = NavigationStateHolder.vehiclePoint.value
        val bearing = NavigationStateHolder.vehicleBearing.value
        val route = NavigationStateHolder.activeRoute.value
        val ext = NavigationStateHolder.externalMirror.value

        // Fire-and-forget, so slow tile or road loading never delays the tick; a new prefetch is
        // launched every tick.
        scope.launch { prefetchTilesAt(pos) }

        // A heartbeat every 3 s, even with nothing to navigate, lets the watch tell a live link
        // from a stale one.
        if (System.currentTimeMillis() - lastHeartbeatMs >= 3_000L) {
            lastHeartbeatMs = System.currentTimeMillis()
            scope.launch { WearSyncManager.sendHeartbeat(this@NavigationForegroundService) }
        }

        // An active route takes priority over the external mirror even in mirror mode; with
        // neither, the tick ends here after the heartbeat, leaving the notification unchanged.
        val telemetry = when {
            route != null -> computeRouteTelemetry(route, pos, bearing, currentSpeedKmh, isTestPlayback)
            isExternalMirror && ext != null -> computeMirrorTelemetry(ext, pos, bearing, currentSpeedKmh)
            else -> return
        }

        NavigationStateHolder.updateTelemetry(telemetry)

        // Progress is the share of route distance covered, floored at 4; for example total 1000 m
        // and remaining 980 m gives 2%, shown as 4%.
        val progressPct = if (route != null && route.totalDistanceMeters > 1.0) {
            val done = (1.0 - telemetry.remainingMeters / route.totalDistanceMeters) * 100.0
            done.toInt().coerceIn(4, 100)
        } else 0

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildLiveNavigationNotification(telemetry, progressPct))

        WearSyncManager.sendTelemetry(this, telemetry)
        WatchVoiceNavigator.evaluateAndSpeak(telemetry)

        val now = System.currentTimeMillis()
        // With no previous frame, distance is Double.MAX_VALUE, so the first send is never blocked
        // by the movement test.
        val moved = lastFramePosition?.distanceToMeters(pos) ?: Double.MAX_VALUE
        val missedTile = !WatchCropGenerator.lastRenderHadTiles

        // Smallest angle between two headings; for example 350° and 10° gives abs 340, above 180,
        // so the result is 20°.
        fun angleDiff(a: Float, b: Float): Float {
            val d = abs(a - b) % 360f
            return if (d > 180f) 360f - d else d
        }

        val stepChanged = telemetry.stepIndex != lastFrameStepIdx
        val bearingDelta = angleDiff(bearing, lastFrameBearing)

        // Send a new frame on step change or sharp turn right away; otherwise throttle to one per 650 ms.
        val shouldSendNow = !telemetry.isAmbientOled && frameSendJob?.isActive != true &&
                (stepChanged || bearingDelta >= 8f ||
                 ((currentSpeedKmh >= 3 || moved >= 4.0 || lastFramePosition == null || missedTile) &&
                  (now - lastFrameSentMs) >= 650L))

        // The snapshot fields are updated before the send starts, so the next ticks compare
        // against this frame even while it is still rendering.
        if (shouldSendNow) {
            lastFrameSentMs = now
            lastFramePosition = pos
            lastFrameStepIdx = telemetry.stepIndex
            lastFrameBearing = bearing
            frameSendJob = scope.launch {
                SendMapFrame(this@NavigationForegroundService, pos, bearing, route).run()
            }
        }
    }

    /**
     * Telemetry for mirror mode: maneuver, distance, street, ETA text and step id come straight
     * from the external state, and only speed limit and hazard are computed here.
     */
    private fun computeMirrorTelemetry(
        ext: ExternalNavMirrorState,
        pos: GeoPoint,
        bearing: Float,
        speedKmh: Int
    ): NavTelemetry {
        // Heading is passed only at 3 km/h or faster, matching the rule in the location callback
        // that bearing is unreliable when nearly stationary.
        val limit = RoadKnowledge.speedLimitAt(
            pos, bearing = if (speedKmh >= 3) bearing else null,
            route = null
        )
        val pois = RoadKnowledge.mergedPois(null)
        val hazard = pickHazard(pois, pos, bearing, speedKmh, limit)
        return NavTelemetry(
            isNavigating = true,
            maneuver = ext.maneuver,
            stepDistanceMeters = ext.distanceMeters,
            formattedStepDistOverride = ext.distanceText,
            streetName = ext.streetName,
            etaLineOverride = ext.etaLine,
            speedKmh = speedKmh,
            speedLimitKmh = limit,
            hazardType = hazard.type,
            hazardText = hazard.text,
            hazardDistanceMeters = hazard.distanceM,
            isAmbientOled = false,
            stepIndex = ext.stepHash,
            sourceLabel = ext.appSource,
            isVoiceMuted = NavigationStateHolder.voiceMuted.value
        )
    }

    /**
     * Finds where the vehicle lies along the route, which step comes next, ETA and off-route
     * state, all from the route geometry and the current pose.
     */
    private fun computeRouteTelemetry(
        route: ActiveRoute,
        pos: GeoPoint,
        bearing: Float,
        speedKmh: Int,
        isTestPlayback: Boolean = false
    ): NavTelemetry {
        val geom = route.geometry
        // cum[i] is the distance in meters along the geometry from the first point to point i;
        // cum[0] is 0.
        val cum = DoubleArray(geom.size).also { arr ->
            for (i in 1 until geom.size) {
                arr[i] = arr[i - 1] + geom[i - 1].distanceToMeters(geom[i])
            }
        }

        // Projects the position onto every segment and keeps the closest one, with its fraction t
        // and perpendicular distance; with a single point the distance is straight-line and t
        // stays 0.
        var segIdx = 0
        var t = 0.0
        var perpDist = Double.MAX_VALUE
        if (geom.size >= 2) {
            for (i in 0 until geom.size - 1) {
                val (d, tt) = projectOntoSegment(pos, geom[i], geom[i + 1])
                if (d < perpDist) {
                    perpDist = d
                    segIdx = i
                    t = tt
                }
            }
        } else if (geom.size == 1) perpDist = pos.distanceToMeters(geom[0])

        val segLen = if (segIdx + 1 < geom.size) {
            geom[segIdx].distanceToMeters(geom[segIdx + 1])
        } else 0.0
        // Distance covered is the cumulative distance to the segment start plus the projected
        // fraction; for example cum 300 m, t 0.4 and a 50 m segment give 320 m.
        val traveled = if (geom.size >= 2) cum[segIdx] + t * segLen else 0.0
        val totalGeom = cum.lastOrNull() ?: 0.0
        val remaining = (totalGeom - traveled).coerceAtLeast(0.0)

        // Defaults to the last step with the distance to go equal to all remaining distance, used
        // when no step anchor is found ahead.
        var currentStepIdx = route.steps.lastIndex.coerceAtLeast(0)
        var distToNext = remaining
        var searchIdx = 0

        for (i in route.steps.indices) {
            val anchor = route.steps[i].location
            var bestD = Double.MAX_VALUE
            var bestIdx = searchIdx
            // Each step anchor is matched to its nearest geometry vertex, searching only from the
            // previous step's match onward, so steps keep their order along a route that loops
            // back near itself.
            for (j in searchIdx until geom.size) {
                val d = geom[j].distanceToMeters(anchor)
                if (d < bestD) {
                    bestD = d
                    bestIdx = j
                }
            }
            searchIdx = bestIdx
            val cm = if (bestIdx in cum.indices) cum[bestIdx] else 0.0

            // A first step anchored within 5 m of the route start is the departure and is skipped,
            // so the next real maneuver is shown from the outset.
            val isDepartWithAnchorAtStart =
                i == 0 && cm < 5.0 && route.steps.size > 1
            if (isDepartWithAnchorAtStart) continue

            // The first anchor no more than 10 m behind the vehicle becomes the current step, so a
            // maneuver just passed stays shown briefly; its distance is floored at 0.
            if (cm >= traveled - 10.0) {
                currentStepIdx = i
                distToNext = (cm - traveled).coerceAtLeast(0.0)
                break
            }
        }

        val step = route.steps.getOrNull(currentStepIdx)
        // Within 25 m of the end of the geometry the maneuver becomes ARRIVE, whatever the step
        // says.
        val maneuver = when {
            remaining < 25.0 -> ManeuverType.ARRIVE
            step != null -> step.maneuver
            else -> ManeuverType.STRAIGHT
        }
        val street = if (maneuver == ManeuverType.ARRIVE) "Đã đến: ${route.destinationName}"
        else step?.streetName ?: route.destinationName

        val limit = RoadKnowledge.speedLimitAt(
            pos, bearing = if (speedKmh >= 3) bearing else null,
            route = route
        )
        // ETA scales total duration by the remaining share; for example 600 s, 1000 m total and
        // 500 m remaining give 5 min, floored at 1 min unless within 25 m of the end.
        val etaMin = if (route.totalDistanceMeters > 0) {
            val frac = remaining / route.totalDistanceMeters
            (route.totalDurationSeconds * frac / 60.0).roundToInt().coerceAtLeast(if (remaining < 25.0) 0 else 1)
        } else 0

        val dest = route.geometry.lastOrNull()
        val nearDestination = dest != null && pos.distanceToMeters(dest) < 35.0
        // Hysteresis: more than 45 m off counts a tick, 38 m or less resets, and between the two
        // the count is kept; near the destination or in playback nothing is counted.
        if (!isTestPlayback && perpDist > 45.0 && !nearDestination) {
            offRouteSeconds++
            if (offRouteSeconds >= 3) {
                offRouteBannerUntilMs = System.currentTimeMillis() + 4000L
                triggerAutoRerouteIfReady(pos, route)
            }
        } else if (isTestPlayback || perpDist <= 38.0) {
            offRouteSeconds = 0
        }

        // The off-route banner replaces normal hazards while a reroute runs or during the 4 s
        // banner window.
        val hazard = if (isRerouting) {
            Hazard(HazardType.OFF_ROUTE, "Sai đường! Đang tính lại...", perpDist.roundToInt())
        } else if (System.currentTimeMillis() < offRouteBannerUntilMs) {
            Hazard(HazardType.OFF_ROUTE, "Sai đường! Đang tính lại...", perpDist.roundToInt())
        } else {
            pickHazard(
                RoadKnowledge.mergedPois(route), pos, bearing,
                speedKmh, limit, route, cum, traveled
            )
        }

        return NavTelemetry(
            isNavigating = true,
            maneuver = maneuver,
            stepDistanceMeters = distToNext.roundToInt(),
            streetName = street,
            etaMinutes = etaMin,
            remainingMeters = remaining.roundToInt(),
            speedKmh = speedKmh,
            speedLimitKmh = limit,
            hazardType = hazard.type,
            hazardText = hazard.text,
            hazardDistanceMeters = hazard.distanceM,
            isAmbientOled = false,
            stepIndex = currentStepIdx,
            sourceLabel = "Share",
            isVoiceMuted = NavigationStateHolder.voiceMuted.value
        )
    }

    // Projects p onto segment a-b in a local flat approximation; returns (distance in meters, fraction along segment).
    private fun projectOntoSegment(p: GeoPoint, a: GeoPoint, b: GeoPoint): Pair<Double, Double> {
        // Meters per degree in a flat local frame centered on p; longitude meters shrink by
        // cos(latitude).
        val mPerLat = 110_540.0
        val mPerLon = 111_320.0 * cos(Math.toRadians(p.lat))
        val ax = (a.lon - p.lon) * mPerLon
        val ay = (a.lat - p.lat) * mPerLat
        val bx = (b.lon - p.lon) * mPerLon
        val by = (b.lat - p.lat) * mPerLat
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        if (len2 <= 1e-6) return hypot(ax, ay) to 0.0
        // Fraction of the closest point along a-b, clamped to the segment; for example a=(-10,0)
        // and b=(10,0) give t=0.5 and distance 0.
        val t = ((-(ax * dx + ay * dy)) / len2).coerceIn(0.0, 1.0)
        val px = ax + t * dx
        val py = ay + t * dy
        return hypot(px, py) to t
    }

    /**
     * Picks a single hazard in fixed priority: overspeed, a fresh external alert, the nearest
     * camera, the nearest traffic light within 180 m, otherwise NONE.
     */
    private fun pickHazard(
        pois: List<OsmPoi>,
        pos: GeoPoint,
        bearing: Float,
        speedKmh: Int,
        limit: Int,
        route: ActiveRoute? = null,
        cum: DoubleArray? = null,
        traveledM: Double = 0.0
    ): Hazard {
        // Overspeed needs a known limit and more than 3 km/h over it; for example with a 50 km/h
        // limit, 54 triggers and 53 does not.
        if (limit > 0 && speedKmh > limit + 3) {
            return Hazard(HazardType.OVERSPEED, "Quá tốc độ $limit km/h!", 0)
        }
        val wazeAlert = NavigationStateHolder.getFreshWazeAlert()
        if (wazeAlert != null) {
            return Hazard(wazeAlert.type, wazeAlert.message, 0)
        }

        val ahead = mutableListOf<Pair<OsmPoi, Int>>()

        fun angleDiff(a: Float, b: Float): Float {
            val d = abs(a - b) % 360f
            return if (d > 180f) 360f - d else d
        }

        val geom = route?.geometry
        for (poi in pois) {
            val distDirect = pos.distanceToMeters(poi.point)
            // POIs closer than 10 m are treated as already reached and ignored.
            if (distDirect < 10.0) continue
            // With a route, a POI counts only if it lies within 28 m of the route line and 10 to
            // 240 m ahead along it, measured by the same cumulative distance as the vehicle.
            if (geom != null && geom.size >= 2 && cum != null) {
                var poiProg = -1.0
                var perp = Double.MAX_VALUE
                for (i in 0 until geom.size - 1) {
                    val (d, t) = projectOntoSegment(poi.point, geom[i], geom[i + 1])
                    if (d < perp) {
                        perp = d
                        val len = geom[i].distanceToMeters(geom[i + 1])
                        poiProg = cum[i] + t * len
                    }
                }
                val aheadM = poiProg - traveledM
                if (perp > 28.0) continue
                if (aheadM !in 10.0..240.0) continue
                ahead.add(poi to aheadM.roundToInt())
            } else {
                // Without a route: when moving, POIs within 220 m and within 30° of the heading
                // count; when stationary, any POI within 80 m counts.
                if (speedKmh >= 3) {
                    if (distDirect > 220.0) continue
                    if (angleDiff(bearing, pos.bearingTo(poi.point)) > 30f) continue
                    ahead.add(poi to distDirect.roundToInt())
                } else {
                    if (distDirect > 80.0) continue
                    ahead.add(poi to distDirect.roundToInt())
                }
            }
        }

        // Cameras outrank traffic lights at any distance in the 240 m window, and the nearest
        // camera wins.
        val camera = ahead
            .filter { (p, _) ->
                p.type == HazardType.RED_LIGHT_CAMERA || p.type == HazardType.SPEED_CAMERA
            }
            .minByOrNull { it.second }
        if (camera != null) {
            val (poi, d) = camera
            return Hazard(poi.type, "${poi.label} · ${NavTelemetry.formatMeters(d)}", d)
        }

        val light = ahead
            .filter { (p, d) -> p.type == HazardType.TRAFFIC_LIGHT && d <= 180 }
            .minByOrNull { it.second }
        if (light != null) {
            val (_, d) = light
            return Hazard(
                HazardType.TRAFFIC_LIGHT,
                "Đèn giao thông · ${NavTelemetry.formatMeters(d)}",
                d
            )
        }

        return Hazard(HazardType.NONE, "", 0)
    }

    /**
     * Returns a crop of the live map snapshot when one can be had, else a fallback crop; it
     * switches to Main itself, so callers may use any dispatcher.
     */
    suspend fun captureBestCropBitmap(
        pos: GeoPoint,
        bearing: Float,
        route: ActiveRoute?
    ): Bitmap = withContext(Dispatchers.Main) {
        val capture = NavigationStateHolder.mapSnapshotProvider
        // A snapshot is requested only while the screen is interactive and a provider is
        // registered; waiting is capped at 600 ms, and a timeout yields null and so the fallback.
        val rawSnap = if (powerManager.isInteractive && capture != null) {
            withTimeoutOrNull(600L) {
                suspendCancellableCoroutine<Bitmap> { cont ->
                    capture { cont.resume(it) }
                }
            }
        } else null

        // Decorating or drawing the crop runs on Dispatchers.Default to keep bitmap work off the
        // main thread.
        if (rawSnap != null) {
            withContext(Dispatchers.Default) { DecorateMapLibreSnapshot(rawSnap, pos, bearing, route).run() }
        } else {
            withContext(Dispatchers.Default) { PocketFallbackCrop(pos, bearing, route).run() }
        }
    }

    /**
     * Starts at most one reroute at a time and at most one every 8 s; routes with no geometry are
     * ignored.
     */
    private fun triggerAutoRerouteIfReady(currentPos: GeoPoint, oldRoute: ActiveRoute) {
        val dest = oldRoute.geometry.lastOrNull() ?: return
        val now = System.currentTimeMillis()
        if (isRerouting || now - lastRerouteMs < 8_000L) return
        isRerouting = true
        lastRerouteMs = now

        scope.launch {
            AutoReroute(currentPos, dest, oldRoute, this@NavigationForegroundService).run()
        }
    }

    /**
     * Resets the loop, frame job, off-route state, voice session and location callback, so a new
     * mode starts from a clean state.
     */
    private fun stopActiveLoops() {
        loopJob?.cancel()
        loopJob = null
        frameSendJob?.cancel()
        frameSendJob = null
        // -1 matches no step, so the first tick after a restart counts as a step change and sends
        // a frame at once.
        lastFrameStepIdx = -1
        offRouteSeconds = 0
        isRerouting = false
        offRouteBannerUntilMs = 0L
        WatchVoiceNavigator.resetSession()
        locationCallback?.let { fusedLocation.removeLocationUpdates(it) }
        locationCallback = null
    }

    /**
     * Clears the mirror and publishes idle telemetry, then sends it to the watch before leaving
     * the foreground and stopping.
     */
    private fun stopAllAndClearWatch() {
        stopActiveLoops()
        NavigationStateHolder.updateExternalMirror(null)
        val idle = NavTelemetry(isNavigating = false)
        NavigationStateHolder.updateTelemetry(idle)
        // stopSelf is called only after the send completes, because onDestroy cancels the scope
        // and would cut the send off.
        scope.launch {
            WearSyncManager.sendTelemetry(this@NavigationForegroundService, idle)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * The local HTTP server stops here rather than in stopActiveLoops, so it stays up across mode
     * switches.
     */
    override fun onDestroy() {
        stopActiveLoops()
        LocalWatchHttpServer.stop()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Default importance with sound, vibration and badge turned off keeps the ongoing notification
     * visible but quiet, and public lockscreen visibility shows its content there.
     */
    private fun createChannel() {
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Dẫn đường trực tiếp Navio",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(ch)
    }

    /**
     * Placeholder notification for startForeground, with a straight arrow and empty progress until
     * the first tick.
     */
    private fun buildNotification(text: String): Notification {
        return buildNotifInternal(
            headline = text,
            sub = "Sẵn sàng đồng bộ đồng hồ",
            arrow = "\u2191",
            progressPct = 0
        )
    }

    /**
     * The headline combines formatted step distance, the maneuver phrase and the street; a blank
     * street falls back to a generic route word.
     */
    private fun buildLiveNavigationNotification(t: NavTelemetry, progressPct: Int): Notification {
        val arrow = maneuverArrow(t.maneuver)
        val headline = "${t.formatStepDistance()} · ${headlineForManeuver(t.maneuver)} vào ${t.streetName.ifBlank { "lộ trình" }}"
        val sub = "${t.speedKmh} km/h · ${t.formatEtaLine()}"
        return buildNotifInternal(headline, sub, arrow, progressPct)
    }

    private fun headlineForManeuver(m: ManeuverType): String = when (m) {
        ManeuverType.TURN_LEFT -> "Rẽ trái"
        ManeuverType.TURN_RIGHT -> "Rẽ phải"
        ManeuverType.SLIGHT_LEFT -> "Chếch trái"
        ManeuverType.SLIGHT_RIGHT -> "Chếch phải"
        ManeuverType.SHARP_LEFT -> "Ngoặt trái"
        ManeuverType.SHARP_RIGHT -> "Ngoặt phải"
        ManeuverType.UTURN -> "Quay đầu"
        ManeuverType.ROUNDABOUT -> "Vào vòng xuyến"
        ManeuverType.ARRIVE -> "Đến nơi"
        ManeuverType.STRAIGHT -> "Đi thẳng"
    }

    /**
     * Builds both the plain and the custom-view notification from the same data; the custom layout
     * shows headline, sub line, arrow and a 0 to 100 progress bar.
     */
    private fun buildNotifInternal(
        headline: String,
        sub: String,
        arrow: String,
        progressPct: Int
    ): Notification {
        // Request codes 0 and 1 keep the open and stop PendingIntents apart; FLAG_UPDATE_CURRENT
        // refreshes their extras on each rebuild.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, NavigationForegroundService::class.java).apply {
                action = ACTION_STOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val rv = RemoteViews(packageName, R.layout.notif_navio_live)
        rv.setTextViewText(R.id.tvNotifHeadline, headline)
        rv.setTextViewText(R.id.tvNotifSub, sub)
        rv.setTextViewText(R.id.tvNotifArrow, arrow)
        rv.setProgressBar(R.id.pbNotifRoute, 100, progressPct.coerceIn(0, 100), false)

        // setOnlyAlertOnce and setSilent keep the repeated per-tick notify calls from alerting
        // again, and the chronometer counts up from navStartEpochMs.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_nav_pill)
            .setContentTitle(headline)
            .setContentText(sub)
            .setCustomContentView(rv)
            .setCustomBigContentView(rv)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(0xFF1A73E8.toInt())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setUsesChronometer(true)
            .setWhen(navStartEpochMs)
            .setContentIntent(open)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Dừng dẫn đường",
                stopIntent
            )
            .build()
    }
}
