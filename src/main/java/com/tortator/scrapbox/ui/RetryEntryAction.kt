/*
 * Calls the app's retryRoute with only the entry's id, not the whole entity.
 */
package com.tortator.scrapbox.ui

import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.data.EntryEntity

class RetryEntryAction(private val app: ScrapBoxApp, private val entry: EntryEntity) : () -> Unit {
  override operator fun invoke() {
    app.retryRoute(entry.id)
  }
}
