/*
 * Renders the AI settings as one lazy settings list, reading the stored config from
 * app.settings.state and the notes from the repository. The endpoint fields and the prompt are
 * local edit buffers seeded once from the stored values. Dirty flags compare those buffers with
 * what is stored, and the endpoint and prompt items receive both the buffers and the flags. The
 * module switch and the retention rows act on tap, with no separate save step.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.summary.SummaryRetention

/**
 * The AI module switch, routing, the endpoint, the summary prompt and its retention.
 */
@Composable
internal fun SettingsAiSection(app: ScrapBoxApp, padding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = app.settings.state.collectAsState()
    // remember keeps the same flow across recompositions so collectAsState does not resubscribe;
    // until the first emission the list is empty, so no topics are passed on.
    val notes by remember { app.repository.observeNotes() }.collectAsState(initial = emptyList())
    // The fields start from the stored config and keep unsaved edits until Save.
    val baseUrl = remember { mutableStateOf(settings.value.baseUrl) }
    // The API key comes from app.settings.apiKey rather than the state snapshot, and dirty reads
    // it the same way.
    val apiKey = remember { mutableStateOf(app.settings.apiKey) }
    val showKey = remember { mutableStateOf(false) }
    val model = remember { mutableStateOf(settings.value.model) }
    val testing = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<String?>(null) }
    val testOk = remember { mutableStateOf(false) }
    val prompt = remember { mutableStateOf(settings.value.summaryPrompt) }
    val s = settings.value
    // Edits are trimmed before comparing, so spaces added around a value never count as a change;
    // the prompt is left out here and gets its own flag for the prompt item.
    val dirty = baseUrl.value.trim() != s.baseUrl || apiKey.value.trim() != app.settings.apiKey ||
        model.value.trim() != s.model

    SettingsList(padding) {
        item {
            SwitchRow(
                title = stringResource(R.string.setting_ai_module),
                description = stringResource(
                    if (s.aiModuleEnabled) R.string.setting_ai_module_on_desc else R.string.setting_ai_module_off_desc
                ),
                checked = s.aiModuleEnabled,
                onCheckedChange = { app.settings.ai.moduleEnabled = it },
            )
        }
        item { SettingsHeader(stringResource(R.string.section_ai_routing)) }
        item { with(AiSettingsRoutingItem(settings, app, context)) { invoke() } }
        item { SettingsHeader(stringResource(R.string.section_ai_endpoint)) }
        item {
            AiSettingsItemContent(
                baseUrl = baseUrl,
                apiKey = apiKey,
                showKey = showKey,
                model = model,
                dirty = dirty,
                app = app,
                context = context,
                testing = testing,
                topics = notes.filter { !it.isDefault },
                coroutineScope = scope,
                testResult = testResult,
                testOk = testOk,
                settings = settings,
            )
        }
        item { SettingsHint(stringResource(R.string.settings_ai_summary_desc)) }
        item {
            with(AiSettingsPromptItem(prompt, prompt.value != s.summaryPrompt, app, context, settings)) { invoke() }
        }
        item {
            Text(stringResource(R.string.setting_summary_retention), style = MaterialTheme.typography.titleMedium)
            SettingsHint(stringResource(R.string.setting_summary_retention_desc))
        }
        // One radio row per SummaryRetention entry, in declaration order; each row's click handler
        // is built by AiRetentionAction for that entry.
        items(SummaryRetention.entries) { retention ->
            val onClick = AiRetentionAction(app, retention)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = s.summaryRetention == retention, onClick = onClick, role = Role.RadioButton),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = s.summaryRetention == retention, onClick = null)
                Text(
                    if (retention == SummaryRetention.NEVER) {
                        stringResource(R.string.retention_never)
                    } else {
                        stringResource(R.string.retention_days, retention.days)
                    },
                )
            }
        }
        item { SettingsHint(stringResource(R.string.settings_ai_privacy)) }
    }
}
