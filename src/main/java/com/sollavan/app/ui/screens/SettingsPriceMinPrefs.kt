package com.sollavan.app.ui.screens

import com.sollavan.app.domain.UserPrefs

/** Invoked after the local priceMin text has been updated with [text]. */
internal class SettingsPriceMinPrefs(
    private val text: String,
) : (UserPrefs) -> UserPrefs {
    /**
     * Unparsable text such as "" or "1,5" keeps the old priceMin; "1.5" sets 1.5.
     */
    override fun invoke(p: UserPrefs) = p.copy(priceMin = text.toDoubleOrNull() ?: p.priceMin)
}
