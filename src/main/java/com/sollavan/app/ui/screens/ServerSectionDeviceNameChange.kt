/*
 * Stores the edited device name in the shared field state, then asks onUpdate to copy that state
 * into UserPrefs.
 */
package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.sollavan.app.domain.UserPrefs

/** Invoked when the device-name field text changes. */
internal class ServerSectionDeviceNameChange(
    private val onUpdate: (((UserPrefs) -> UserPrefs) -> Unit),
    private val deviceName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        deviceName.value = value
        // The prefs function reads deviceName when it is applied, not when it is built, so the
        // state must be written first.
        onUpdate(ServerSectionDeviceNamePrefs(deviceName))
    }
}
