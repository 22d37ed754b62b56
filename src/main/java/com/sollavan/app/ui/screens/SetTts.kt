package com.sollavan.app.ui.screens

import com.sollavan.app.domain.UserPrefs

internal class SetTts(
    private val enabled: Boolean,
) : (UserPrefs) -> UserPrefs {
    /**
     * Replaces only ttsEnabled; copy carries every other preference over.
     */
    override fun invoke(prefs: UserPrefs): UserPrefs = prefs.copy(ttsEnabled = enabled)
}
