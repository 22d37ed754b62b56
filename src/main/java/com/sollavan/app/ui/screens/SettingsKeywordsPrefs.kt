package com.sollavan.app.ui.screens

import com.sollavan.app.domain.UserPrefs

/** Invoked after the local keywords text has been updated with [text]. */
internal class SettingsKeywordsPrefs(
    private val text: String,
) : (UserPrefs) -> UserPrefs {
    /**
     * "a, ,b," gives [a, b]; blank text gives an empty list.
     */
    override fun invoke(p: UserPrefs) =
        p.copy(routeKeywords = text.split(",").map { it.trim() }.filter { it.isNotEmpty() })
}
