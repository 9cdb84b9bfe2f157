/*
 * Click handler that passes the current base URL, key and model to settings.saveAi in one call,
 * then confirms with a toast.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp

/**
 * Stores the typed connection fields; the values are read at click time.
 */
internal class AiSaveAction(
    private val app: ScrapBoxApp,
    private val context: Context,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val model: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        app.settings.saveAi(baseUrl.value, apiKey.value, model.value)
        // The toast follows saveAi directly, with no check of the saved values.
        toast(context, context.getString(R.string.toast_saved))
    }
}
