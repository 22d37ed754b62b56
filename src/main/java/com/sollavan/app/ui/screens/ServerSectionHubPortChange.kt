/*
 * Records the typed hub-port text, then sends onUpdate a function that parses it into UserPrefs.
 */
package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.sollavan.app.domain.UserPrefs

/** Invoked when the hub-port field text changes. */
internal class ServerSectionHubPortChange(
    private val onUpdate: (((UserPrefs) -> UserPrefs) -> Unit),
    private val hubPort: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        hubPort.value = value
        // For text that is not an integer, such as empty or "80a", the field shows it but hubPort
        // keeps its old value.
        onUpdate(ServerSectionHubPortPrefs(value))
    }
}
