package com.sollavan.app.ui.screens

import com.sollavan.app.domain.UserPrefs

/** Passes the chosen [role] to [onUpdate] when invoked. */
internal class ServerSectionRoleClick(
    private val onUpdate: (((UserPrefs) -> UserPrefs) -> Unit),
    private val role: String,
) : () -> Unit {
    override fun invoke() {
        // Each click builds a new update holding the role fixed at construction.
        onUpdate(ServerSectionRolePrefsUpdate(role))
    }
}
