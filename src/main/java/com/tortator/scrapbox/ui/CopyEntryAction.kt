/*
 * Copies an entry's text to the clipboard, labelled with the note's name, then shows a short
 * confirmation toast.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import com.tortator.scrapbox.R
import com.tortator.scrapbox.data.EntryEntity

class CopyEntryAction(private val context: Context, private val noteName: String, private val entry: EntryEntity) : () -> Unit {
  override operator fun invoke() {
    copyToClipboard(context, noteName, entry.text)
    toast(context, context.getString(R.string.toast_copied))
  }
}
