/*
 * Stores the edited server URL in the shared field state, then asks onUpdate to merge it into
 * UserPrefs.
 */
package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.sollavan.app.domain.UserPrefs

/** Invoked when the server-URL field text changes. */
internal class ServerSectionServerUrlChange(
    private val onUpdate: (((UserPrefs) -> UserPrefs) -> Unit),
    private val serverUrl: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        serverUrl.value = value
        // The prefs function trims what it reads, so surrounding spaces stay in the field but not
        // in serverUrl.
        onUpdate(ServerSectionServerUrlPrefs(serverUrl))
    }
}
