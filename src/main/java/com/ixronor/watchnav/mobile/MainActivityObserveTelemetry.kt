/*
 * Drives the main screen from navigation state. Every emission of telemetry or of the active route
 * switches between the navigating layout and the planner layout. It then fills in either the live
 * turn, speed, ETA and hazard fields, or a summary of the previewed route.
 */
package com.ixronor.watchnav.mobile

import androidx.core.view.isVisible
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.NavTelemetry
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.combine

internal suspend fun MainActivity.observeRouteState() {
    // A route change alone also refreshes these views, so a new preview shows its summary at once.
    NavigationStateHolder.telemetry.combine(NavigationStateHolder.activeRoute) { t, _ -> t }.collect { t ->
        val active = t.isNavigating
        // A route can exist while navigation is off, which is the preview state.
        val hasPreviewRoute = NavigationStateHolder.activeRoute.value != null

        binding.routePlannerCard.isVisible = !active
        binding.statusRow.isVisible = !active
        binding.turnBanner.isVisible = active
        binding.speedClusterPhone.isVisible = active
        binding.tvWatchZoomHint.isVisible = false

        binding.btnStopNav.isVisible = active
        binding.btnStartRealGps.isVisible = !active && hasPreviewRoute
        binding.btnSimCurrentRoute.isVisible = false
        binding.tvBottomSub.isVisible = !active

        if (active) {
            binding.tvStepArrow.text = maneuverSymbol(t.maneuver)
            binding.tvStepDistance.text = t.formatStepDistance()
            binding.tvStepStreet.text = t.streetName
            binding.tvSpeedLimit.text = t.speedLimitLabel()
            binding.tvCurrentSpeed.text = t.speedKmh.toString()
            binding.tvBottomStatus.text = t.formatEtaLine()
            binding.tvBottomSub.text = "Đang truyền sang đồng hồ LEO-BX9"

            binding.tvHazardBanner.isVisible = false

            if (t.hazardType != HazardType.NONE) {
                binding.hazardClusterPhone.isVisible = true
                binding.ivHazardCircle.setImageResource(hazardDrawable(t.hazardType))
                // The distance label is hidden at zero or less, but its text is still updated.
                binding.tvHazardDistancePhone.isVisible = t.hazardDistanceMeters > 0
                binding.tvHazardDistancePhone.text = NavTelemetry.formatMeters(t.hazardDistanceMeters)
            } else {
                binding.hazardClusterPhone.isVisible = false
            }
        } else if (hasPreviewRoute) {
            // The non-null assertion relies on hasPreviewRoute having just seen a value. When
            // neither branch runs, the bottom texts keep whatever an earlier emission wrote.
            val r = NavigationStateHolder.activeRoute.value!!
            // Rounds to whole minutes with a floor of one: 90 s gives 1.5, shown as 2, and 20 s
            // rounds to 0, which is raised to 1.
            val totalMin = (r.totalDurationSeconds / 60.0).roundToInt().coerceAtLeast(1)
            val totalDistStr = NavTelemetry.formatMeters(r.totalDistanceMeters.roundToInt())
            val originLabel = customOriginPlace?.name ?: "Vị trí hiện tại"
            binding.tvBottomStatus.text = "$totalMin phút ($totalDistStr)"
            binding.tvBottomSub.text = "$originLabel → ${r.destinationName}"
        }
    }
}
