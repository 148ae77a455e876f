package com.ixronor.watchnav.mobile.state

import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.shared.HazardType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.abs

/** The sample assets in offline_map/ load through the app's own loaders. */
@RunWith(RobolectricTestRunner::class)
class OfflineVietnamDataTest {

    @Test
    fun offlineBundlesGiveCamerasAndDirectionalSpeedLimits() {
        val onNguyenTrai = GeoPoint(10.7600, 106.6820) // west→east street, forward 50 / backward 40
        OfflineVietnamData.ensureLoadedAsync(RuntimeEnvironment.getApplication())
        var waits = 0
        while ((OfflineVietnamData.camerasAround(onNguyenTrai).isEmpty() ||
                OfflineVietnamData.speedLimitAt(onNguyenTrai, null) == 0) && waits++ < 500
        ) Thread.sleep(20)

        // vietnam_cameras.json: the speed camera on Nguyễn Trãi and the red-light camera at An Dương Vương.
        val cams = OfflineVietnamData.camerasAround(onNguyenTrai)
        val speedCam = cams.single { it.type == HazardType.SPEED_CAMERA && near(it.point, 10.7600, 106.6830) }
        assertEquals(50, speedCam.maxSpeed)
        assertTrue(cams.any { it.type == HazardType.RED_LIGHT_CAMERA && near(it.point, 10.7650, 106.6849) })

        // waze_segments.bin: the limit follows the direction travelled; no bearing takes the larger one.
        assertEquals(50, OfflineVietnamData.speedLimitAt(onNguyenTrai, 90f))
        assertEquals(40, OfflineVietnamData.speedLimitAt(onNguyenTrai, 270f))
        assertEquals(50, OfflineVietnamData.speedLimitAt(onNguyenTrai, null))
        assertEquals(60, OfflineVietnamData.speedLimitAt(GeoPoint(10.7620, 106.6850), 180f)) // Lê Hồng Phong
        assertEquals(0, OfflineVietnamData.speedLimitAt(GeoPoint(10.7625, 106.6825), 90f)) // off every road
        assertEquals(40, RoadKnowledge.speedLimitAt(onNguyenTrai, bearing = 270f, route = null))

        // The camera ~300 m from the default vehicle point joins RoadKnowledge's merged POIs.
        NavigationStateHolder.updateVehiclePose(GeoPoint(10.762622, 106.68223), 0f)
        assertTrue(RoadKnowledge.mergedPois(null).any {
            it.type == HazardType.SPEED_CAMERA && near(it.point, 10.7600, 106.6830)
        })
    }

    private fun near(p: GeoPoint, lat: Double, lon: Double) = abs(p.lat - lat) < 1e-6 && abs(p.lon - lon) < 1e-6
}
