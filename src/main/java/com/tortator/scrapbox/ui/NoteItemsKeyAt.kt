/*
 * Applies the entry key function to items[index]. An index outside the list throws.
 */
package com.tortator.scrapbox.ui

import com.tortator.scrapbox.data.EntryEntity

class NoteItemsKeyAt(private val key: Function1<EntryEntity, Any>, private val items: List<EntryEntity>) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])
}
