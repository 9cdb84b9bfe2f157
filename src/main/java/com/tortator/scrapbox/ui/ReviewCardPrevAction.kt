/*
 * Zero-argument callback that reports PREV to onAction and always returns true.
 */
package com.tortator.scrapbox.ui

internal class ReviewCardPrevAction(
    private val onAction: (ReviewAction) -> Unit
) : () -> Boolean {
    override fun invoke(): Boolean {
        onAction(ReviewAction.PREV)
        return true
    }
}
