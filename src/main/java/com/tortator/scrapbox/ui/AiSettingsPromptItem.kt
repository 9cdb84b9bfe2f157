/*
 * Renders a settings list entry for editing the summary prompt: a multi-line text field bound to a
 * caller-owned MutableState, plus Save and Reset buttons. Save writes the edited text to
 * app.settings.ai, then reads it back into the field so it shows the stored value. Reset calls
 * resetSummaryPrompt and sets the field to SummaryPrompt.DEFAULT. Save is enabled by the
 * promptDirty flag passed in, while Reset is enabled by comparing both the field and the settings
 * snapshot with the default.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.prefs.SettingsSnapshot
import com.tortator.scrapbox.summary.SummaryPrompt

/**
 * promptDirty is a plain Boolean captured at construction, so Save's enabled state changes only
 * when the caller builds a new item.
 */
class AiSettingsPromptItem(
    private val prompt: MutableState<String>,
    private val promptDirty: Boolean,
    private val app: ScrapBoxApp,
    private val context: Context,
    private val settingsState: State<SettingsSnapshot>,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            OutlinedTextField(
                value = prompt.value,
                onValueChange = { prompt.value = it },
                label = { Text(stringResource(R.string.label_summary_prompt)) },
                supportingText = {
                    Text(
                        stringResource(R.string.summary_prompt_hint),
                        style = MaterialTheme.typography.bodySmall,
                    )
                },
                minLines = 4,
                maxLines = 12,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = {
                        app.settings.ai.summaryPrompt = prompt.value
                        // Re-read what was actually stored.
                        prompt.value = app.settings.ai.summaryPrompt
                        toast(context, context.getString(R.string.toast_saved))
                    },
                    enabled = promptDirty,
                ) { Text(stringResource(R.string.action_save)) }
                // Reset is disabled only when both the field and the stored prompt equal the
                // default; an unsaved edit, or a stored custom prompt while the field shows the
                // default, keeps it enabled.
                val atDefault = prompt.value == SummaryPrompt.DEFAULT &&
                    (settingsState.value.summaryPrompt == SummaryPrompt.DEFAULT)
                // Unlike Save, this sets the field straight to DEFAULT instead of reading settings
                // back after the reset.
                OutlinedButton(
                    onClick = {
                        app.settings.ai.resetSummaryPrompt()
                        prompt.value = SummaryPrompt.DEFAULT
                        toast(context, context.getString(R.string.toast_reset_default))
                    },
                    enabled = !atDefault,
                ) { Text(stringResource(R.string.action_reset_default)) }
            }
        }
    }
}
