/*
 * Robolectric tests for the phone's main screen: launching, long-press destination picking, geo
 * and share intents, starting GPS after permission answers, the stop and mute buttons, the watch
 * status chip, map theme cycling and the license dialog. The tests share singleton state through
 * NavigationStateHolder, so resetState restores route, telemetry, mute and theme before each one.
 * Asynchronous results are awaited with waitFor, which drains the main looper and polls a
 * condition.
 */
package com.ixronor.watchnav.mobile

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.view.View
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Tasks
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.service.NavigationForegroundService
import com.ixronor.watchnav.mobile.state.LicenseManager
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.ui.MapThemeMode
import com.ixronor.watchnav.shared.NavTelemetry
import com.ixronor.watchnav.wear.WatchTcpBridgeServer
import java.lang.reflect.Proxy
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetState() {
        NavigationStateHolder.setRoute(null)
        NavigationStateHolder.updateTelemetry(NavTelemetry())
        NavigationStateHolder.setVoiceMuted(false)
        // cycleMapTheme only steps forward, so the loop advances until the default theme comes
        // round again.
        while (NavigationStateHolder.mapTheme.value != MapThemeMode.GOOGLE_BRIGHT) NavigationStateHolder.cycleMapTheme()
    }

    private fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * This is up to 200 rounds of idling the main looper and sleeping 25 ms, about 5 s of real
     * time. That gives background work time to post back to the main thread, and a timeout fails
     * with the given name.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    fun opensWithMapStyleAndPlannerShown() {
        val a = launch()
        assertNotNull(a.mainMap?.style)
        assertEquals(View.VISIBLE, a.binding.routePlannerCard.visibility)
        assertEquals(View.GONE, a.binding.btnStopNav.visibility)
    }

    @Test
    fun longPressOnMapPicksDestinationByReverseGeocoding() {
        val a = launch()
        a.binding.mapView.performLongClick(10f, 10f)
        waitFor("picked destination") { a.destinationPlace != null }
        // Robolectric's geocoder knows no address here, so the label is the picked point itself.
        val p = a.destinationPlace!!.point
        // Locale.US makes the decimal separator a dot whatever the default locale is. Four
        // decimals are expected in the label.
        assertEquals(String.format(Locale.US, "%.4f, %.4f", p.lat, p.lon), a.binding.etDestination.text.toString())
        assertEquals(MainActivity.EditingField.DESTINATION, a.activeEditingField)
    }

    @Test
    fun geoViewIntentAndSharedCoordinatesBecomeTheDestination() {
        // The percent-encoded q parameter is expected back decoded as the place name, and the
        // URI's coordinates become the point.
        val a = launch(Intent(Intent.ACTION_VIEW, Uri.parse("geo:10.7600,106.6830?q=Ch%E1%BB%A3+An+%C4%90%C3%B4ng")))
        waitFor("geo destination") { a.destinationPlace != null }
        assertEquals("Chợ An Đông", a.destinationPlace!!.name)
        assertEquals(GeoPoint(10.76, 106.683), a.destinationPlace!!.point)

        // A second, already running activity receives ACTION_SEND through newIntent. Plain "lat,
        // lon" text is parsed into the point, and the text itself becomes the name.
        Robolectric.buildActivity(MainActivity::class.java).setup().also { c ->
            c.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "10.7650, 106.6850"))
            waitFor("shared destination") { c.get().destinationPlace?.point == GeoPoint(10.765, 106.685) }
            assertEquals("10.7650, 106.6850", c.get().destinationPlace!!.name)
        }
    }

    @Test
    fun startAfterPermissionGrantFetchesLiveGpsAndStartsService() {
        val a = launch()
        val fix = Location("gps").apply { latitude = 10.7601; longitude = 106.6801; bearing = 90f }
        // The dynamic proxy implements the client interface: getLastLocation returns a completed
        // task holding the fix, and every other call returns null.
        a.fusedLocation = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, m, _ ->
            if (m.name == "getLastLocation") Tasks.forResult(fix) else null
        } as FusedLocationProviderClient

        // One request asks for location and, on Android 13+, notifications; only the location grants decide.
        fun answer(on: MainActivity, vararg granted: String) = shadowOf(on).lastRequestedPermission.let { r ->
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in r.requestedPermissions)
            // Grant results follow the request's order, and only permissions named in granted are
            // PERMISSION_GRANTED.
            on.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) {
                if (r.requestedPermissions[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            })
        }
        // This separate activity answers its request with only notifications granted, so location
        // stays denied.
        launch().also { it.binding.btnStartRealGps.performClick(); answer(it, Manifest.permission.POST_NOTIFICATIONS) }
        a.binding.btnStartRealGps.performClick()
        // nextStartedService removes the entry it returns. Null here means neither the location
        // denial nor the still-unanswered request on a started the service.
        assertEquals(null, shadowOf(app).nextStartedService)
        grantLocation()
        // Once location is granted, the GPS start action goes to the service. The proxy's fix must
        // then reach NavigationStateHolder and become the effective origin.
        answer(a, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        assertEquals(NavigationForegroundService.ACTION_START_GPS, shadowOf(app).nextStartedService.action)
        waitFor("live GPS fix") { NavigationStateHolder.lastGpsFix.value == GeoPoint(10.7601, 106.6801) }
        assertEquals(GeoPoint(10.7601, 106.6801), a.effectiveOriginPoint)
    }

    @Test
    fun stopAndMuteButtonsDriveTheServiceAndTheIconFollows() {
        grantLocation()
        val a = launch()
        a.binding.btnStopNav.performClick()
        assertEquals(NavigationForegroundService.ACTION_STOP, shadowOf(app).nextStartedService.action)

        a.binding.btnVoiceMute.performClick()
        val mute = shadowOf(app).nextStartedService
        assertEquals(NavigationForegroundService.ACTION_MUTE_VOICE, mute.action)
        // The mute intent is run through a real service instance, so the state it sets flows back
        // and the activity's icon must switch to the off drawable.
        Robolectric.buildService(NavigationForegroundService::class.java, mute).create().startCommand(0, 1)
        waitFor("muted icon") { shadowOf(a.binding.btnVoiceMute.drawable).createdFromResId == R.drawable.ic_voice_off }

        // After the mute has taken effect, the same button sends the unmute action.
        a.binding.btnVoiceMute.performClick()
        assertEquals(NavigationForegroundService.ACTION_UNMUTE_VOICE, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun statusTapFindsTheWatchOverTheEmulatorBridge() {
        // The bridge server runs in the same process, so the status tap can find the watch through
        // it. Passing null afterwards resets the chip to the not-connected text.
        WatchTcpBridgeServer.ensureStarted(app)
        val a = launch()
        a.binding.statusRow.performClick()
        waitFor("watch name") { a.binding.tvWatchStatus.text.toString() == "⌚ Wear OS (Máy ảo)" }
        a.updateStatusChipText(null)
        assertEquals("⌚ Chưa kết nối đồng hồ", a.binding.tvWatchStatus.text.toString())
    }

    @Test
    fun themeButtonCyclesTheMapStyle() {
        val a = launch()
        // The default theme sets its style from inline JSON, while the next theme loads by style
        // URI.
        assertTrue(a.mainMap!!.style!!.json!!.contains("tile.openstreetmap.org"))
        a.binding.btnMapTheme.performClick()
        // One click moves from GOOGLE_BRIGHT to GNAVI_FIORD, and the button text follows the
        // theme's label.
        assertEquals(MapThemeMode.GNAVI_FIORD, NavigationStateHolder.mapTheme.value)
        assertEquals("https://tiles.openfreemap.org/styles/fiord", a.mainMap!!.style!!.uri)
        assertEquals(MapThemeMode.GNAVI_FIORD.label, a.binding.btnMapTheme.text.toString())
    }

    @Test
    fun vipDialogStaysUpOnAWrongKey() {
        // With a key required, the dialog opens at launch and cannot be cancelled. Pressing the
        // positive button with no valid key keeps it open, shows the error toast and leaves VIP
        // locked.
        LicenseManager.setRequireKeyEnabled(app, true)
        launch()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertEquals("Mã kích hoạt không hợp lệ", ShadowToast.getTextOfLatestToast())
        assertFalse(LicenseManager.isVipUnlocked(app))
    }
}
