/*
 * Extends the system folder picker so that the returned tree URI carries read, write, persistable
 * and prefix grants. This lets callers keep access to the chosen folder and to the documents
 * beneath it.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.result.contract.ActivityResultContracts

/**
 * OpenDocumentTree 的子类，在标准 intent 上附加读、写、长时授权与前缀授权标志。
 */
internal class OpenFolderTree : ActivityResultContracts.OpenDocumentTree() {
    /**
     * The flags are OR-ed into one value and added to the intent the base class builds, which
     * keeps whatever it set up from `input`.
     */
    override fun createIntent(context: Context, input: Uri?): Intent =
        super.createIntent(context, input).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
        )
}
