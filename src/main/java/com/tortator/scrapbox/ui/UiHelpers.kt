/*
 * Small Android helpers that screens call: a toast that can be called from any thread, a clipboard
 * writer, a Markdown share sheet and a report for name checks. collectSettingsReport builds on
 * toast, so its messages are also safe to trigger from a background coroutine. shareText writes to
 * the cache directory, and FileProvider then exposes that file to whichever app the user picks.
 */
package com.tortator.scrapbox.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.tortator.scrapbox.R
import com.tortator.scrapbox.data.NameCheck
import java.io.File

/**
 * When called off the main thread, the function re-posts itself through the main executor and
 * returns. The second call then runs on the main looper and shows the toast.
 */
fun toast(context: Context, text: String) {
    // A coroutine may resume off the main thread after a database call: post the toast there.
    if (Looper.myLooper() != Looper.getMainLooper()) return ContextCompat.getMainExecutor(context).execute { toast(context, text) }
    // Every toast here uses the short duration.
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * The label is the clip's description, not the copied text.
 */
fun copyToClipboard(context: Context, label: String, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
}

/**
 * Writes text to `<fileName>.md` in the cache and shares it through the FileProvider
 * (xml/file_paths), with the text also as EXTRA_TEXT.
 */
fun shareText(context: Context, title: String, text: String, fileName: String) {
    // Slashes become underscores, so a name like "a/b" gives "a_b.md", a single file directly in
    // cacheDir. A later share with the same name overwrites it.
    val file = File(context.cacheDir, fileName.replace('/', '_') + ".md")
    file.writeText(text)
    // The authority must match the provider declared for the app, and the file must lie under a
    // path listed in xml/file_paths; otherwise getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "com.tortator.scrapbox.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/markdown"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TEXT, text)
        putExtra(Intent.EXTRA_SUBJECT, title)
        // The read grant lets the receiving app open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, title)
    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}

/** Toasts why a name was refused, or runs onOk when it was accepted. */
fun collectSettingsReport(context: Context, nameCheck: NameCheck, onOk: () -> Unit) {
    // Only NameCheck.Ok runs onOk; an empty or taken name gets a toast instead.
    when (nameCheck) {
        NameCheck.Empty -> toast(context, context.getString(R.string.toast_name_empty))
        NameCheck.Taken -> toast(context, context.getString(R.string.toast_name_taken))
        NameCheck.Ok -> onOk()
    }
}
