/*
 * Field callback writing each edit into the baseUrl state, which AiSaveAction and AiTestAction
 * read later.
 */
package com.tortator.scrapbox.ui

import androidx.compose.runtime.MutableState

/**
 * Each call replaces baseUrl's value with the typed text.
 */
internal class AiBaseUrlChange(
    private val baseUrl: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        baseUrl.value = it
    }
}
