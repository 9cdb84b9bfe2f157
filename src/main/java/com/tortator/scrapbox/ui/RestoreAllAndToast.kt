/*
 * Calls app.archive.restoreAll and shows a toast formatted with its returned value; it must be
 * called from a coroutine.
 */
package com.tortator.scrapbox.ui

import android.content.Context

import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp

internal suspend fun restoreAllAndToast(context: Context, app: ScrapBoxApp) {
    val restored = app.archive.restoreAll()
    toast(context, context.getString(R.string.toast_restored, restored))
}
