/*
 * Waits 300 ms, searches up to 5 places for the typed text near the activity's effective origin
 * point, then hands the results to the activity to show under the given field.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver
import kotlinx.coroutines.delay

class AutocompleteSearch(private val activity: MainActivity, private val text: String, private val field: MainActivity.EditingField) {
    suspend fun run() {
        // Because the watcher cancels the previous job on each keystroke, a search cancelled
        // during this pause never runs, so only the last text typed within 300 ms is searched.
        delay(300)
        val currentLoc = activity.effectiveOriginPoint
        val suggestions = GoogleMapsShareResolver.searchPlaces(activity, text, currentLoc, 5)
        activity.renderSuggestions(suggestions, field)
    }
}
