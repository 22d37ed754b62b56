/*
 * Builds a prefs transform from typed text: "85" sets minMatchScore to 85, while "8.5" keeps the
 * current value.
 */
package com.sollavan.app.ui.screens

import com.sollavan.app.domain.UserPrefs

internal class SetMinScore(
    private val text: String,
) : (UserPrefs) -> UserPrefs {
    override fun invoke(prefs: UserPrefs): UserPrefs =
        prefs.copy(minMatchScore = text.toIntOrNull() ?: prefs.minMatchScore)
}
