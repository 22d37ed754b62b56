/*
 * Records the typed max-pickup text, then sends onUpdate a function that parses it into
 * maxPickupKm.
 */
package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.sollavan.app.domain.UserPrefs

/** Invoked when the max-pickup field text changes. */
internal class SettingsMaxPickupChange(
    private val onUpdate: (((UserPrefs) -> UserPrefs) -> Unit),
    private val maxPickup: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        maxPickup.value = value
        // Text that is not a number, such as empty or "abc", stays in the field but leaves
        // maxPickupKm unchanged.
        onUpdate(SettingsMaxPickupPrefs(value))
    }
}
