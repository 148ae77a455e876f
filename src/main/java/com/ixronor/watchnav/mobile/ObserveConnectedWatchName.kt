/*
 * Pushes each connected-watch name, null included, into the activity's status chip.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.NavigationStateHolder

internal suspend fun MainActivity.observeConnectedWatchName() {
    NavigationStateHolder.connectedWatchName.collect(StatusNameCollector(this))
}
