package com.tortator.scrapbox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.tortator.scrapbox.data.EntrySource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Translucent receiver of ACTION_SEND text: saves it to the default note, toasts and finishes. */
class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as ScrapBoxApp
        val text = if (intent?.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT) else null
        app.appScope.launch {
            val result = app.save(text.orEmpty(), EntrySource.SHARE)
            val message = app.ingestMessage(result, getString(R.string.toast_no_content))
            withContext(Dispatchers.Main) { Toast.makeText(app, message, Toast.LENGTH_SHORT).show() }
        }
        finish()
    }
}
