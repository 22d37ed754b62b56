/*
 * Records the typed maximum-price text, then sends onUpdate a function that parses it into
 * priceMax.
 */
package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.sollavan.app.domain.UserPrefs

/** Invoked when the priceMax field text changes. */
internal class SettingsPriceMaxChange(
    private val onUpdate: (((UserPrefs) -> UserPrefs) -> Unit),
    private val priceMax: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        priceMax.value = value
        // Text that is not a number, such as empty or "abc", stays in the field but leaves
        // priceMax unchanged.
        onUpdate(SettingsPriceMaxPrefs(value))
    }
}
