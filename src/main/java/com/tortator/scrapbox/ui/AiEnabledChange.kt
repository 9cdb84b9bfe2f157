/*
 * Boolean callback for the AI switch: saves the flag first, then shows a toast if AI was turned on
 * while the AI config is incomplete.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp

internal class AiEnabledChange(
    private val app: ScrapBoxApp,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        app.settings.setAiEnabled(on)
        if (on && !app.settings.aiConfig().isComplete()) {
            toast(context, context.getString(R.string.toast_ai_config_required))
        }
    }
}
