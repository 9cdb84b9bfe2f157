package com.tortator.scrapbox.ui

import androidx.compose.runtime.MutableState

/**
 * Function object that flips the shared expanded flag, so each call inverts the previous value.
 */
internal class ReviewCardToggleExpanded(
    private val expandedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expandedState.value = !expandedState.value
    }
}
