/*
 * Turns an entry-based content-type function into an index lookup. An index outside items throws.
 */
package com.tortator.scrapbox.ui

import com.tortator.scrapbox.data.EntryEntity

class NoteItemsContentTypeAt(private val contentType: Function1<EntryEntity, Any?>, private val items: List<EntryEntity>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
