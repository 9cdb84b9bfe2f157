/*
 * Click handler that renames defaultNote to the current text in defaultName. It does nothing when
 * defaultNote is null. Otherwise it launches a coroutine that calls repo.rename and hands the
 * result to collectSettingsReport, along with a callback that shows the renamed toast.
 */
package com.tortator.scrapbox.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.tortator.scrapbox.R
import com.tortator.scrapbox.data.NoteEntity
import com.tortator.scrapbox.data.NotesRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RenameClickHandler(
    private val defaultNote: NoteEntity?,
    private val scope: CoroutineScope,
    private val repo: NotesRepository,
    private val defaultName: MutableState<String>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        defaultNote?.let { n ->
            scope.launch {
                collectSettingsReport(
                    context,
                    repo.rename(n.id, defaultName.value)
                ) { toast(context, context.getString(R.string.toast_renamed)) }
            }
        }
    }
}
