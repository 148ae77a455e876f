/*
 * Runs navigation against WebStandIn's endpoints, with a route prepared before each test the way
 * the planner would: fetched from the router, scanned for POIs and speed limits, and stored in
 * NavigationStateHolder. The fused location provider yields nothing under Robolectric, so pose()
 * feeds positions straight into NavigationStateHolder. The tests start NavigationForegroundService
 * with the GPS action and read the telemetry it derives, polling while the main looper advances.
 * Teardown destroys the service and clears the route.
 */
package com.ixronor.watchnav.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.net.OsrmRouter
import com.ixronor.watchnav.mobile.net.OverpassScanner
import com.ixronor.watchnav.mobile.render.WatchCropGenerator
import com.ixronor.watchnav.mobile.service.NavigationForegroundService
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import com.ixronor.watchnav.wear.WatchStateBus
import com.ixronor.watchnav.wear.WatchTcpBridgeServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.WebStandIn

/** Navigation jobs through the web stand-in (stubs/web): navigating a previewed route, map frames to the watch. */
@RunWith(RobolectricTestRunner::class)
class WebNavJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Stays null until startGps runs; stop destroys it only if it was set.
     */
    private var service: ServiceController<NavigationForegroundService>? = null

    /**
     * The vehicle is placed at the start point before the route is fetched from that same point,
     * so the route begins at the vehicle. The !! on both calls makes a missing route or scan fail
     * setup instead of leaving the test without a route.
     */
    @Before fun previewRoute() {
        WebStandIn.start()
        WebStandIn.reset()
        NavigationStateHolder.mapSnapshotProvider = null
        NavigationStateHolder.updateTelemetry(NavTelemetry())
        pose(10.762622, 106.68223, 0f)
        // the planner's preview: OSRM route, then Overpass POIs and speed limits
        val fast = runBlocking { OsrmRouter.fetchRoute(GeoPoint(10.762622, 106.68223), GeoPoint(10.76, 106.6885), "Nhà sách Nguyễn Trãi") }!!
        val meta = runBlocking { OverpassScanner.scanAlongRoute(fast.geometry) }!!
        // The route is stored with the scan's POIs and speed segments copied in, so navigation
        // starts from an enriched route.
        NavigationStateHolder.setRoute(fast.copy(pois = meta.pois, speedSegments = meta.speedSegments))
    }

    /**
     * Destroys the service if one was started, then clears the route shared with the next test.
     */
    @After fun stop() {
        service?.destroy()
        NavigationStateHolder.setRoute(null)
    }

    /** What the service's location callback does with a fix (the fused provider delivers none under Robolectric). */
    private fun pose(lat: Double, lon: Double, bearing: Float) =
        NavigationStateHolder.updateVehiclePose(GeoPoint(lat, lon), bearing, isRealFix = true)

    /**
     * Builds the service with ACTION_START_GPS and delivers a single start command (flags 0, start
     * id 1); both steps run synchronously on the test thread.
     */
    private fun startGps() {
        service = Robolectric.buildService(NavigationForegroundService::class.java,
            Intent().setAction(NavigationForegroundService.ACTION_START_GPS)).create().startCommand(0, 1)
    }

    /**
     * Polls the same way as the phone tests, but the timeout message includes the current
     * telemetry to show how far navigation got.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what (telemetry ${NavigationStateHolder.telemetry.value})" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * The latest telemetry, read fresh each time a wait condition is checked.
     */
    private val t get() = NavigationStateHolder.telemetry.value

    /**
     * Title of the most recently posted notification, or null if none has been posted or it has no
     * title.
     */
    private fun notificationTitle(): String? {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).allNotifications.lastOrNull()?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    }

    /**
     * Moves the vehicle through three positions: before a turn, ahead of a camera, and off the
     * route. The reroute is recognised when the new route's first point sits within 5 m of the
     * off-route pose, and its own enrichment is awaited last.
     */
    @Test fun navigationFollowsPositionsWarnsAndReroutesWhenOffRoute() {
        startGps()
        pose(10.7615, 106.68, 180f) // on Trần Bình Trọng, ~167 m before the left turn
        // The range 150..180 contains the ~167 m expected distance, with some slack.
        waitFor("turn cue") { t.isNavigating && t.maneuver == ManeuverType.TURN_LEFT && t.stepDistanceMeters in 150..180 }
        assertEquals("Nguyễn Trãi", t.streetName)
        waitFor("live notification") { notificationTitle()?.endsWith("Rẽ trái vào Nguyễn Trãi") == true }

        pose(10.76, 106.6835, 90f) // on Nguyễn Trãi, 120 m before the red-light camera
        waitFor("camera ahead") { t.hazardType == HazardType.RED_LIGHT_CAMERA }
        assertTrue(t.hazardDistanceMeters in 110..130)
        assertTrue(t.speedLimitKmh > 0)

        pose(10.765, 106.6835, 90f) // wrong street: An Dương Vương, ~550 m off the route
        waitFor("off-route warning") { t.hazardType == HazardType.OFF_ROUTE }
        waitFor("new route from here") {
            NavigationStateHolder.activeRoute.value!!.geometry.first().distanceToMeters(GeoPoint(10.765, 106.6835)) < 5.0
        }
        val rerouted = NavigationStateHolder.activeRoute.value!!
        // drop(1) and dropLast(1) skip the first step and the arrival step, leaving the named
        // streets in between.
        assertEquals(listOf("Lê Hồng Phong", "Nguyễn Trãi"), rerouted.steps.drop(1).dropLast(1).map { it.streetName })
        assertEquals(ManeuverType.TURN_RIGHT, rerouted.steps[1].maneuver)
        waitFor("reroute enriched") { NavigationStateHolder.activeRoute.value!!.pois.isNotEmpty() }
    }

    /**
     * Starts the watch bridge, clears the watch-side telemetry, then starts GPS. It expects a
     * frame wider than 100 px that includes map tiles fetched from the tile server.
     */
    @Test fun mapFramesReachTheWatchBridge() {
        WatchTcpBridgeServer.ensureStarted(app) // the watch app's TCP bridge on 19890
        WatchStateBus.postTelemetry(NavTelemetry()) // no frame yet
        pose(10.76, 106.6835, 90f)
        startGps()
        waitFor("a frame on the watch") { WatchStateBus.mapFrame.value != null }
        assertTrue(WatchStateBus.mapFrame.value!!.bitmap.width > 100)
        waitFor("tiles in the frame") { WatchCropGenerator.lastRenderHadTiles }
        // The tile request path begins with zoom level 16.
        assertTrue(WebStandIn.requests().any { it.startsWith("GET tile.openstreetmap.org /16/") })
    }
}
