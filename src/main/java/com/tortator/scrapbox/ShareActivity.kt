/*
 * Handles shared text without showing any UI of its own: it reads EXTRA_TEXT, saves it through
 * ScrapBoxApp as a SHARE entry and toasts the outcome.
 */
package com.tortator.scrapbox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tortator.scrapbox.data.EntrySource
import kotlinx.coroutines.launch

/** Translucent receiver of ACTION_SEND text: saves it to the default note, toasts and finishes. */
class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as ScrapBoxApp
        // Text stays null for any other action or a missing extra; save still receives it as an
        // empty string, and the toast_no_content text is the fallback passed to ingestMessage.
        val text = if (intent?.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT) else null
        // The save runs in the application's appScope rather than this activity, so finish() below
        // neither waits for it nor ends it.
        app.appScope.launch {
            val result = app.save(text.orEmpty(), EntrySource.SHARE)
            app.toast(app.ingestMessage(result, getString(R.string.toast_no_content)))
        }
        finish()
    }
}
