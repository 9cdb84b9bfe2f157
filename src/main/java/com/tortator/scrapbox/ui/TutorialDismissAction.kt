/*
 * Binds the app and the tutorial flag, so dismissing the review tutorial can be passed as a
 * no-argument callback.
 */
package com.tortator.scrapbox.ui

import androidx.compose.runtime.MutableState
import com.tortator.scrapbox.ScrapBoxApp

internal class TutorialDismissAction(
    private val app: ScrapBoxApp,
    private val tutorial: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dismissReviewTutorial(app, tutorial)
    }
}
