package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.sollavan.app.domain.UserPrefs

/** Invoked to merge the latest [serverToken] into [UserPrefs]. */
internal class ServerSectionServerTokenPrefs(
    private val serverToken: MutableState<String>,
) : (UserPrefs) -> UserPrefs {
    /**
     * Unlike the URL, the token is stored untrimmed, exactly as the field holds it.
     */
    override fun invoke(p: UserPrefs) = p.copy(serverToken = serverToken.value)
}
