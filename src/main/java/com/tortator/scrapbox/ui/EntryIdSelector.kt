/*
 * Returns an entry's id, for use wherever an entry-to-Long selector is expected.
 */
package com.tortator.scrapbox.ui

import com.tortator.scrapbox.data.EntryEntity

object EntryIdSelector : Function1<EntryEntity, Long> {
  override fun invoke(it: EntryEntity): Long = it.id
}
