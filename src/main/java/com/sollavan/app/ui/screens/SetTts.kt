package com.sollavan.app.ui.screens

import com.sollavan.app.domain.UserPrefs

internal class SetTts(
    private val enabled: Boolean,
) : (UserPrefs) -> UserPrefs {
    /**
     * Replaces only tts; copy carries every other preference over.
     */
    override fun invoke(prefs: UserPrefs): UserPrefs = prefs.copy(tts = enabled)
}
