package com.ixronor.watchnav.mobile

// Maps a numeric version part to its value, treating unparsable parts as 0.
internal object CurrentVersionPartParser : (MatchResult) -> Int {
    /**
     * Values too large for Int, such as "99999999999", also yield 0.
     */
    override fun invoke(it: MatchResult): Int = it.value.toIntOrNull() ?: 0
}
