/*
 * Handles the TTS toggle by updating its Compose state first, then sending onUpdate a SetTts
 * transform for prefs.
 */
package com.sollavan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.sollavan.app.domain.UserPrefs

internal class TtsChanged(
    private val onUpdate: ((UserPrefs) -> UserPrefs) -> Unit,
    private val tts: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        tts.value = it
        onUpdate(SetTts(it))
    }
}
