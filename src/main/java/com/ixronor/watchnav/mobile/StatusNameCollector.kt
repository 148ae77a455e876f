/*
 * Passes each watch name, null included, straight to the activity's status chip updater.
 */
package com.ixronor.watchnav.mobile

import kotlinx.coroutines.flow.FlowCollector

class StatusNameCollector(private val activity: MainActivity) : FlowCollector<String?> {
        override suspend fun emit(value: String?) {
            activity.updateStatusChipText(value)
        }
    }
