/*
 * Records the typed keywords text, then sends onUpdate a function that turns it into the
 * routeKeywords list.
 */
package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.sollavan.app.domain.UserPrefs

/** Invoked when the keywords field text changes. */
internal class SettingsKeywordsChange(
    private val onUpdate: (((UserPrefs) -> UserPrefs) -> Unit),
    private val keywords: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        keywords.value = value
        // Text "a, ,b" becomes ["a", "b"], because blank parts are dropped; empty text gives an
        // empty list.
        onUpdate(SettingsKeywordsPrefs(value))
    }
}
