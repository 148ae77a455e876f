/*
 * Watches one input field and, on each text change, starts a debounced place search for that field
 * or hides the suggestion list. Each change cancels the activity's shared search job before
 * possibly starting a new one, so at most one search is pending.
 */
package com.ixronor.watchnav.mobile

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class AutocompleteTextWatcher(private val field: MainActivity.EditingField, private val activity: MainActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null value becomes empty, and trimming means text of only spaces counts as empty.
        val text = s?.toString()?.trim() ?: ""
        
        // Update clear destination button visibility
        if (field == MainActivity.EditingField.DESTINATION) {
            // This runs before the suppression check, so the clear button tracks the destination
            // text even while autocomplete is off.
            activity.binding.btnClearDest.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        }

        // While autocomplete is suppressed, do NOT trigger autocomplete dropdowns
        if (activity.suppressAutocomplete) {
            // Returning here skips the cancel below, so a search already queued still runs.
            return
        }

        // Mark this field as currently being edited
        activity.activeEditingField = field
        
        activity.searchDebounceJob?.cancel()
        // One character or less, or exactly this fixed label, hides the suggestions instead of
        // searching. For example, typing "a" hides them and typing "ab" starts a search.
        if (text.length >= 2 && text != "Vị trí hiện tại (GPS)") {
            activity.searchDebounceJob = activity.lifecycleScope.launch {
                AutocompleteSearch(activity, text, field).run()
            }
        } else {
            activity.binding.suggestionsContainer.visibility = View.GONE
        }
    }
    override fun afterTextChanged(s: Editable?) {}
}
