/*
 * Zero-argument callback that reports NEXT to onAction and always returns true.
 */
package com.tortator.scrapbox.ui

internal class ReviewCardNextAction(
    private val onAction: (ReviewAction) -> Unit
) : () -> Boolean {
    override fun invoke(): Boolean {
        onAction(ReviewAction.NEXT)
        return true
    }
}
