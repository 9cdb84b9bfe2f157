/*
 * Holds the apiKey state that AiSaveAction and AiTestAction later read, writing each field change
 * into it.
 */
package com.tortator.scrapbox.ui

import androidx.compose.runtime.MutableState

/**
 * Each call replaces apiKey's value with the typed text.
 */
internal class AiApiKeyChange(
    private val apiKey: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        apiKey.value = it
    }
}
