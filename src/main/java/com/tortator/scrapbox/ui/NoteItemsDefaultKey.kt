/*
 * Returns null for any input, so no item gets a key.
 */
package com.tortator.scrapbox.ui

object NoteItemsDefaultKey : Function1<Any?, Void?> {
  override fun invoke(it: Any?): Void? = null
}
