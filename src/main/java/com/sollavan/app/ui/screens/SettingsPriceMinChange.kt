/*
 * Records the typed minimum-price text, then sends onUpdate a function that parses it into
 * priceMin.
 */
package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.sollavan.app.domain.UserPrefs

/** Invoked when the priceMin field text changes. */
internal class SettingsPriceMinChange(
    private val onUpdate: (((UserPrefs) -> UserPrefs) -> Unit),
    private val priceMin: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        priceMin.value = value
        // Text that is not a number, such as empty or "abc", stays in the field but leaves
        // priceMin unchanged.
        onUpdate(SettingsPriceMinPrefs(value))
    }
}
