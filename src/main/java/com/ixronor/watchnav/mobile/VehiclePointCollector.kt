/*
 * Moves cameras and the puck to each new vehicle point, pairing it with the bearing read from
 * state at emission time.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import kotlinx.coroutines.flow.FlowCollector

class VehiclePointCollector(private val activity: MainActivity) : FlowCollector<GeoPoint> {
        override suspend fun emit(value: GeoPoint) {
            val bearing = NavigationStateHolder.vehicleBearing.value.toFloat()
            activity.updateCamerasAndPuck(value, bearing)
        }
    }
