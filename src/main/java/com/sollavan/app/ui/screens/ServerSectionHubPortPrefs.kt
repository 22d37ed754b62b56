package com.sollavan.app.ui.screens

import com.sollavan.app.domain.UserPrefs

/** Sets the hub port from [text], keeping the old port when [text] is not an integer. */
internal class ServerSectionHubPortPrefs(
    private val text: String,
) : (UserPrefs) -> UserPrefs {
    /**
     * Blank or non-integer text such as "80a" keeps the old port; "8080" sets 8080.
     */
    override fun invoke(p: UserPrefs) = p.copy(hubPort = text.toIntOrNull() ?: p.hubPort)
}
