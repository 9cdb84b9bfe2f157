/*
 * Callback object that, when invoked, writes its fixed retention value into the app's AI settings.
 */
package com.tortator.scrapbox.ui

import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.summary.SummaryRetention

internal class AiRetentionAction(private val app: ScrapBoxApp, private val retention: SummaryRetention) : () -> Unit {
    override fun invoke() {
        app.settings.ai.retention = retention
    }
}
