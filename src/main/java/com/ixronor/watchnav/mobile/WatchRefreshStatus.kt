/*
 * Refreshes the connected watch, then shows its stored name in the status chip, in that order.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.sync.WearSyncManager

suspend fun refreshWatchAndUpdateStatus(activity: MainActivity) {
    WearSyncManager.refreshConnectedWatch(activity, true)
    activity.updateStatusChipText(NavigationStateHolder.connectedWatchName.value)
}
