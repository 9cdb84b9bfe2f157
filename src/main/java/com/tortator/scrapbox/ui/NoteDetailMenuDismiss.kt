/*
 * Shares the menuOpen flag with NoteDetailMenuOpen and the menu items, which also clear it on each
 * click.
 */
package com.tortator.scrapbox.ui

import androidx.compose.runtime.MutableState

/**
 * Closes the note screen's overflow menu.
 */
class NoteDetailMenuDismiss(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        menuOpen.value = false
    }
}
