/*
 * Swaps the voice mute button icon on each emission: true shows the voice-off drawable, false the
 * voice-on drawable.
 */
package com.ixronor.watchnav.mobile

import kotlinx.coroutines.flow.FlowCollector

class VoiceMuteCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            activity.binding.btnVoiceMute.setImageResource(
                if (value) R.drawable.ic_voice_off else R.drawable.ic_voice_on,
            )
        }
    }
