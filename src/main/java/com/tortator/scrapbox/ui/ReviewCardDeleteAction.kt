/*
 * Zero-argument callback that reports DELETE to onAction and always returns true.
 */
package com.tortator.scrapbox.ui

internal class ReviewCardDeleteAction(
    private val onAction: (ReviewAction) -> Unit
) : () -> Boolean {
    override fun invoke(): Boolean {
        onAction(ReviewAction.DELETE)
        return true
    }
}
