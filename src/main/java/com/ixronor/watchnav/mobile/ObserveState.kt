/*
 * Launches six independent coroutines in this scope, one collector per state flow, so each
 * collector suspends and resumes independently of the others.
 */
package com.ixronor.watchnav.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.observeState(activity: MainActivity) {
    this.launch { activity.observeRouteState() }
    this.launch { activity.observeActiveRoute() }
    this.launch { activity.observeRoadWindow() }
    this.launch { activity.observeConnectedWatchName() }
    this.launch { activity.observeVoiceMuted() }
    this.launch { activity.observeVehiclePoint() }
}
