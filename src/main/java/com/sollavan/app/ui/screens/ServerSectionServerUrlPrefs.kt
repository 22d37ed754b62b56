package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.sollavan.app.domain.UserPrefs

/** Invoked to merge the latest [serverUrl] into [UserPrefs]. */
internal class ServerSectionServerUrlPrefs(
    private val serverUrl: MutableState<String>,
) : (UserPrefs) -> UserPrefs {
    /**
     * Reads the state when applied, not when built; the stored URL is trimmed, the field text is
     * not.
     */
    override fun invoke(p: UserPrefs) = p.copy(serverUrl = serverUrl.value.trim())
}
