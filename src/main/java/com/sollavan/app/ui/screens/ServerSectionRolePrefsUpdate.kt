package com.sollavan.app.ui.screens

import com.sollavan.app.domain.UserPrefs

/** Replaces the role in [UserPrefs] with [role]. */
internal class ServerSectionRolePrefsUpdate(
    private val role: String,
) : (UserPrefs) -> UserPrefs {
    /**
     * Only serverRole changes; every other field of [cur] is carried over by copy.
     */
    override fun invoke(cur: UserPrefs) = cur.copy(serverRole = role)
}
