/*
 * Handles the highway toggle by updating its Compose state, then sending onUpdate a SetHighway
 * transform rather than finished prefs.
 */
package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.sollavan.app.domain.UserPrefs

internal class HighwayChanged(
    private val onUpdate: ((UserPrefs) -> UserPrefs) -> Unit,
    private val highway: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        highway.value = it
        onUpdate(SetHighway(it))
    }
}
