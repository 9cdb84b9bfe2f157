/*
 * Writes each edit into the model state, read later by AiSaveAction and AiTestAction when clicked.
 */
package com.tortator.scrapbox.ui

import androidx.compose.runtime.MutableState

/**
 * Each call replaces model's value with the typed text.
 */
internal class AiModelChange(
    private val model: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        model.value = it
    }
}
