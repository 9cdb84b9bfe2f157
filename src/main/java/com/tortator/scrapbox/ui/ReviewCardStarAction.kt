/*
 * Zero-argument callback that reports STAR to onAction and always returns true.
 */
package com.tortator.scrapbox.ui

internal class ReviewCardStarAction(
    private val onAction: (ReviewAction) -> Unit
) : () -> Boolean {
    override fun invoke(): Boolean {
        onAction(ReviewAction.STAR)
        return true
    }
}
