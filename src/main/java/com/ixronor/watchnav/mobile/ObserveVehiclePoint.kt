/*
 * Moves cameras and puck on each vehicle-point emission via VehiclePointCollector.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.NavigationStateHolder

internal suspend fun MainActivity.observeVehiclePoint() {
    NavigationStateHolder.vehiclePoint.collect(VehiclePointCollector(this))
}
