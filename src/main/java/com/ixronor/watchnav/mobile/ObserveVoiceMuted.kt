/*
 * Updates the mute button icon on every voice-muted state emission.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.NavigationStateHolder

internal suspend fun MainActivity.observeVoiceMuted() {
    NavigationStateHolder.voiceMuted.collect(VoiceMuteCollector(this))
}
