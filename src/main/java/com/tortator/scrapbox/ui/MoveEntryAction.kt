/*
 * Starts a move by putting the entry into shared Compose state, so readers of that state
 * recompose.
 */
package com.tortator.scrapbox.ui

import androidx.compose.runtime.MutableState
import com.tortator.scrapbox.data.EntryEntity

class MoveEntryAction(private val entry: EntryEntity, private val moving: MutableState<EntryEntity?>) : () -> Unit {
  override operator fun invoke() {
    moving.value = entry
  }
}
