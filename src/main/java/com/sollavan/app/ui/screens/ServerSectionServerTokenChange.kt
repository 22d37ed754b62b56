/*
 * Stores the edited server token in the shared field state, then asks onUpdate to copy that state
 * into UserPrefs.
 */
package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.sollavan.app.domain.UserPrefs

/** Invoked when the server-token field text changes. */
internal class ServerSectionServerTokenChange(
    private val onUpdate: (((UserPrefs) -> UserPrefs) -> Unit),
    private val serverToken: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        serverToken.value = value
        // The prefs function reads serverToken when it is applied, so this update sees the value
        // just written above.
        onUpdate(ServerSectionServerTokenPrefs(serverToken))
    }
}
