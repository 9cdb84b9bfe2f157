package com.tortator.scrapbox.data

/**
 * Outcome of checking a proposed note name; exactly one applies.
 */
sealed class NameCheck {
    /** The name is empty. */
    data object Empty : NameCheck()
    /** Another note already has the name. */
    data object Taken : NameCheck()
    /** Fine to use. */
    data object Ok : NameCheck()
}
