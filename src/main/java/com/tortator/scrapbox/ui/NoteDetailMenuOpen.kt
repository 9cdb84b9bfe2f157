/*
 * Shares the menuOpen flag with NoteDetailMenuDismiss and the menu items, which set it back to
 * false.
 */
package com.tortator.scrapbox.ui

import androidx.compose.runtime.MutableState

/**
 * Opens the note screen's overflow menu.
 */
class NoteDetailMenuOpen(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        menuOpen.value = true
    }
}
