/*
 * Drives MainActivity under Robolectric against WebStandIn's web endpoints and checks the phone
 * jobs end to end: destination suggestions, typed names, pasted and shared map links, the route
 * preview and its later enrichment, the update check and the app-open analytics event. Each test
 * opens activities through open(), which records their controllers so tearDown can take them down.
 * Tests then poll state with waitFor while advancing the paused main looper. NavigationStateHolder
 * is reached statically and outlives each activity, so setUp resets it before every test, and
 * route results are read back from its activeRoute rather than from the activity.
 */
package com.ixronor.watchnav.mobile

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.net.geocodeAddresses
import com.ixronor.watchnav.mobile.state.LicenseManager
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.WebStandIn

/** Phone jobs through the web stand-in (stubs/web): place search, typed and shared places, route preview, update check, analytics. */
@RunWith(RobolectricTestRunner::class)
class WebJobsTest {
    /**
     * Holds every controller built by open(), so tearDown can pause, stop and destroy each
     * activity after the test.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Runs before every test. WebStandIn is started and then reset. The shared navigation state
     * goes back to no route, default telemetry and a real fix at a fixed point, because results
     * are read from that state and would otherwise carry over from the previous test.
     */
    @Before fun setUp() {
        WebStandIn.start()
        WebStandIn.reset()
        NavigationStateHolder.setRoute(null)
        NavigationStateHolder.updateTelemetry(NavTelemetry())
        // A real fix here gives searches and previews a starting position; the first test checks
        // that the suggestion request carries a latitude.
        NavigationStateHolder.updateVehiclePose(GeoPoint(10.762622, 106.68223), 0f, isRealFix = true)
    }

    /**
     * Pauses, stops and destroys each activity opened during the test, in lifecycle order.
     */
    @After fun tearDown() = controllers.forEach { it.pause().stop().destroy() }

    /**
     * Builds MainActivity with or without a launch intent and records the controller for tearDown.
     * It then runs setup(), which creates, starts, resumes and shows the activity, before
     * returning it.
     */
    private fun open(intent: Intent? = null): MainActivity =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent))
            .also { controllers += it }.setup().get()

    /**
     * Polls cond until it holds and fails with "timed out: what" after 20 s of wall time. Each
     * round lets 50 ms of main-looper time pass so posted and delayed work runs, then sleeps 20 ms
     * of real time so background work on the web requests can progress.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * The route currently held by NavigationStateHolder, or null; every route assertion reads it
     * here.
     */
    private fun route() = NavigationStateHolder.activeRoute.value
    /**
     * True when p lies within 5 m of (lat, lon). For example, a point 0.00003° of latitude away is
     * about 3.3 m off and passes.
     */
    private fun near(p: GeoPoint, lat: Double, lon: Double) = p.distanceToMeters(GeoPoint(lat, lon)) < 5.0

    /**
     * Typing alone, with no IME action, must bring suggestion rows from the search endpoint. The
     * first row shows the name and address on two lines, and clicking it previews a route whose
     * last point is the picked place.
     */
    @Test fun typingShowsSearchServiceSuggestionsAndPickingOnePreviews() {
        val a = open()
        a.binding.etDestination.setText("Chợ An")
        val rows = a.binding.suggestionsContainer
        waitFor("suggestions") { rows.childCount > 0 }
        val row = rows.getChildAt(0) as TextView
        assertEquals("Chợ An Đông\nAn Dương Vương, Quận 5, Thành phố Hồ Chí Minh", row.text.toString())
        // Only the prefix "Ch" is matched because the rest of the query is URL-encoded; the
        // request must also carry the vehicle latitude that setUp provided.
        assertTrue(WebStandIn.requests().any { it.startsWith("GET photon.komoot.io /api/?q=Ch") && "&lat=" in it })
        row.performClick()
        waitFor("route to the pick") { route()?.destinationName == "Chợ An Đông" }
        assertTrue(near(route()!!.geometry.last(), 10.765, 106.6765))
    }

    /**
     * Sends three inputs to one field through the search IME action: a plain name, a short map
     * link, and a name with no match. The last ends in a toast instead of a route.
     */
    @Test fun typedNameAndPastedLinkAreResolved() {
        val a = open()
        val field = a.binding.etDestination
        field.setText("bưu điện")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("typed name") { route()?.destinationName == "Bưu điện Quận 5" }
        assertTrue(near(a.destinationPlace!!.point, 10.76, 106.6835))

        field.setText("https://maps.app.goo.gl/DhSaiGon273")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("pasted link") { route()?.destinationName == "Đại học Sài Gòn" }
        assertTrue(near(a.destinationPlace!!.point, 10.765, 106.683))

        field.setText("Quảng trường không có")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("not-found toast") { ShadowToast.getTextOfLatestToast() == "Không tìm thấy địa chỉ: Quảng trường không có" }

        // the platform geocoder failing (no network) ends its lookup with no addresses
        val geocoder = Geocoder(a).also { shadowOf(it).setErrorMessage("offline") }
        // Calls geocodeAddresses directly with a shadowed Geocoder set to fail; withTimeout(2000)
        // turns a hang into a test failure instead of a blocked run.
        assertEquals(emptyList<Address>(), runBlocking { withTimeout(2000) { geocodeAddresses(geocoder, "bưu điện", 1) } })
    }

    /**
     * Covers three launch intents carrying links: shared text with a short place link, a view
     * intent for a directions link whose origin becomes customOriginPlace, and a directions URL
     * with the destination only in its data section. The route is cleared between cases so each
     * wait sees only the route built from the new intent.
     */
    @Test fun sharedShortLinksBecomeRouteRequests() {
        val shared = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Chợ An Đông\nhttps://maps.app.goo.gl/ChoAnDong34")
        val a = open(shared)
        waitFor("shared place") { route()?.destinationName == "Chợ An Đông" }
        assertTrue(near(a.destinationPlace!!.point, 10.765, 106.6765))
        // The short link is requested first, then the place URL it leads to, with the coordinates
        // after "@"; both requests must appear in the log.
        assertTrue(WebStandIn.requests().containsAll(listOf("GET maps.app.goo.gl /ChoAnDong34",
            "GET www.google.com /maps/place/Ch%E1%BB%A3+An+%C4%90%C3%B4ng/@10.7649000,106.6766000,17z")))

        NavigationStateHolder.setRoute(null)
        // Here the route starts at the shared origin, not at the vehicle, so its first point lies
        // near the origin's coordinates.
        val b = open(Intent(Intent.ACTION_VIEW, Uri.parse("https://goo.gl/maps/BuuDienQ5")))
        waitFor("shared directions") { route()?.destinationName == "Bệnh viện Quận 5" }
        assertEquals("Bưu điện Quận 5", b.customOriginPlace!!.name)
        assertTrue(near(route()!!.geometry.first(), 10.76, 106.6835))

        // directions whose data section carries the destination as a waypoint (!1d longitude !2d latitude)
        NavigationStateHolder.setRoute(null)
        open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
            "https://www.google.com/maps/dir//%C4%90i%E1%BB%83m+h%E1%BA%B9n/@10.76,106.6885,18z/data=!4m6!4m5!1m0!1m3!2m2!1d106.6885!2d10.76"))
        waitFor("waypoint destination") { route()?.destinationName == "Điểm hẹn" }
        assertTrue(near(route()!!.geometry.last(), 10.76, 106.6885))
    }

    /**
     * Opens a geo: view intent. It checks that the preview arrives within 4 s even with one
     * routing host silenced, then checks the steps, distance and bottom texts. Finally it checks
     * that POIs and speed limits arrive later and are drawn on the map.
     */
    @Test fun previewRouteIsDrawnThenEnrichedWithPoisAndSpeedLimits() {
        WebStandIn.silence("router.project-osrm.org") // one routing endpoint never answers: the other's route is used at once
        val asked = System.currentTimeMillis()
        val a = open(Intent(Intent.ACTION_VIEW, Uri.parse("geo:10.76,106.6885?q=Nh%C3%A0+s%C3%A1ch+Nguy%E1%BB%85n+Tr%C3%A3i")))
        waitFor("preview") { route() != null }
        // 4000 ms is well below waitFor's 20 s limit, so this assertion, not the wait, catches a
        // preview that waited on the silent host.
        assertTrue(System.currentTimeMillis() - asked < 4000)
        val r = route()!!
        assertEquals(listOf(ManeuverType.STRAIGHT, ManeuverType.TURN_LEFT, ManeuverType.ARRIVE), r.steps.map { it.maneuver })
        assertEquals("Nguyễn Trãi", r.steps[1].streetName)
        assertEquals(1220.0, r.totalDistanceMeters, 10.0)
        // 1220 m is shown as 1.2 km, with one decimal place.
        assertEquals("2 phút (1.2 km)", a.binding.tvBottomStatus.text.toString())
        assertEquals("Vị trí hiện tại → Nhà sách Nguyễn Trãi", a.binding.tvBottomSub.text.toString())

        // Enrichment replaces the route held in NavigationStateHolder, so e is read again instead
        // of reusing r.
        waitFor("enrichment") { route()!!.pois.isNotEmpty() }
        val e = route()!!
        assertEquals(setOf(HazardType.TRAFFIC_LIGHT, HazardType.SPEED_CAMERA, HazardType.RED_LIGHT_CAMERA), e.pois.map { it.type }.toSet())
        assertTrue(e.speedSegments.map { it.maxSpeedKmh }.containsAll(listOf(40, 50, 60)))
        // The "route-pois" source can lag behind the route update. The count is taken as 0 while
        // the style or source is missing, and the wait ends once the source holds at least as many
        // features as the route has POIs.
        waitFor("POIs drawn") {
            (a.mainMap!!.style!!.getSourceAs<GeoJsonSource>("route-pois")?.features?.features()?.size ?: 0) >= e.pois.size
        }
    }

    /**
     * Presses the update button against three release states. A newer build is downloaded and
     * handed to an installer intent. A release equal to the app's version gives an up-to-date
     * toast. A failing feed gives an error toast with the HTTP status.
     */
    @Test fun updateCheckDownloadsUpToDateOrError() {
        val a = open()
        val button = a.binding.btnUpdateApp
        // The button is disabled while a check runs, so its return to enabled marks the check as
        // finished.
        fun check() { button.performClick(); waitFor("update check") { button.isEnabled } }

        check()
        // Drains all started activity intents; nextStartedActivity returns null once none remain,
        // which ends the sequence.
        val started = generateSequence { shadowOf(a).nextStartedActivity }.toList()
        assertTrue(started.any { it.type == "application/vnd.android.package-archive" && it.data?.scheme == "content" })
        // The cached update file must have the same content as the file served.
        assertEquals(File("stubs/web/data/watchnav.apk").readText(), File(a.cacheDir, "updates/update.apk").readText())

        // The published tag "v1.0.0" shows in the toast as "1.0.0", the version the analytics test
        // expects as app_version.
        WebStandIn.publishRelease("v1.0.0")
        check()
        assertEquals("Đang dùng bản mới nhất (1.0.0)", ShadowToast.getTextOfLatestToast())

        WebStandIn.failUpdateFeed(503)
        check()
        assertEquals("Lỗi cập nhật: HTTP 503", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The app-open event sent on start must carry LicenseManager's device id as client_id and the
     * app version among its params.
     */
    @Test fun appOpenEventReachesAnalytics() {
        open()
        waitFor("analytics hit") { WebStandIn.analyticsHits().length() > 0 }
        val body = WebStandIn.analyticsHits().getJSONObject(0).getJSONObject("body")
        assertEquals(LicenseManager.getDeviceId(RuntimeEnvironment.getApplication()), body.getString("client_id"))
        val event = body.getJSONArray("events").getJSONObject(0)
        assertEquals("app_open", event.getString("name"))
        assertEquals("1.0.0", event.getJSONObject("params").getString("app_version"))
    }
}
