/*
 * Handles minimum score edits by storing the typed text and sending onUpdate a SetMinScore
 * transform.
 */
package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.sollavan.app.domain.UserPrefs

internal class MinScoreChanged(
    private val onUpdate: ((UserPrefs) -> UserPrefs) -> Unit,
    private val minScore: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stored unparsed, even when it is not a number.
        minScore.value = it
        onUpdate(SetMinScore(it))
    }
}
