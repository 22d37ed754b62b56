package com.sollavan.app.ui.screens

import com.sollavan.app.domain.UserPrefs

/** Invoked after the local priceMax text has been updated with [text]. */
internal class SettingsPriceMaxPrefs(
    private val text: String,
) : (UserPrefs) -> UserPrefs {
    /**
     * Same fallback as priceMin; no check against priceMin is made here.
     */
    override fun invoke(p: UserPrefs) = p.copy(priceMax = text.toDoubleOrNull() ?: p.priceMax)
}
