package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.sollavan.app.domain.UserPrefs

/** Invoked to merge the latest [deviceName] into [UserPrefs]. */
internal class ServerSectionDeviceNamePrefs(
    private val deviceName: MutableState<String>,
) : (UserPrefs) -> UserPrefs {
    /**
     * Reads [deviceName] at apply time, so the latest field text is stored, untrimmed.
     */
    override fun invoke(p: UserPrefs) = p.copy(deviceName = deviceName.value)
}
