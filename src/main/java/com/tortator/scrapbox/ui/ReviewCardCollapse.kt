/*
 * Function object that collapses the card by writing false into the shared expanded state.
 */
package com.tortator.scrapbox.ui

import androidx.compose.runtime.MutableState

internal class ReviewCardCollapse(
    private val expandedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expandedState.value = false
    }
}
