package com.sollavan.app.ui.screens

import com.sollavan.app.domain.UserPrefs

/** Invoked after the local maxPickup text has been updated with [text]. */
internal class SettingsMaxPickupPrefs(
    private val text: String,
) : (UserPrefs) -> UserPrefs {
    /**
     * Blank or non-numeric text such as "abc" keeps the old maxPickupKm.
     */
    override fun invoke(p: UserPrefs) = p.copy(maxPickupKm = text.toDoubleOrNull() ?: p.maxPickupKm)
}
