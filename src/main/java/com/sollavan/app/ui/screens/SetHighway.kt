package com.sollavan.app.ui.screens

import com.sollavan.app.domain.UserPrefs

internal class SetHighway(
    private val enabled: Boolean,
) : (UserPrefs) -> UserPrefs {
    /**
     * Replaces only highwaySilence; other fields come from the prefs passed in.
     */
    override fun invoke(prefs: UserPrefs): UserPrefs = prefs.copy(highwaySilence = enabled)
}
