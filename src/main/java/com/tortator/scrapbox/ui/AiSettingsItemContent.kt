/*
 * Lays out the AI connection form inside a lazy list item, using state that the caller owns. Each
 * of the three text fields writes its edits back into a MutableState holder through a remembered
 * change handler. The save and test buttons receive those same holders. Save is enabled only while
 * the caller passes dirty as true, and test is disabled while testing is true. Below the buttons,
 * the test result message and the incomplete-config warning are drawn from testResult, testOk and
 * the settings snapshot.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.data.NoteEntity
import com.tortator.scrapbox.prefs.SettingsSnapshot
import kotlinx.coroutines.CoroutineScope

// Connection fields, save/test buttons and status lines of the AI settings list item.
@Composable
internal fun LazyItemScope.AiSettingsItemContent(
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    showKey: MutableState<Boolean>,
    model: MutableState<String>,
    dirty: Boolean,
    app: ScrapBoxApp,
    context: Context,
    testing: MutableState<Boolean>,
    topics: List<NoteEntity>,
    coroutineScope: CoroutineScope,
    testResult: MutableState<String?>,
    testOk: MutableState<Boolean>,
    settings: State<SettingsSnapshot>,
) {
    // Children are stacked 6 dp apart and aligned to the start edge, so the status lines sit
    // directly under the button row.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The remember call has no keys, so the handler keeps the baseUrl holder from the first
        // composition; the caller must pass the same MutableState on every recomposition.
        OutlinedTextField(
            value = baseUrl.value,
            onValueChange = remember { AiBaseUrlChange(baseUrl) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.ai_base_url)) },
            placeholder = { Text(stringResource(R.string.ai_base_url_placeholder)) },
            supportingText = { Text(stringResource(R.string.ai_base_url_hint)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
        // The trailing icon is handed the same showKey holder that decides masking here, so a
        // change to it recomposes this field with the other transformation.
        OutlinedTextField(
            value = apiKey.value,
            onValueChange = remember { AiApiKeyChange(apiKey) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.ai_api_key)) },
            trailingIcon = { AiKeyVisibilityIcon(showKey) },
            visualTransformation = if (showKey.value) {
                // When showKey is true, the key is shown exactly as typed.
                VisualTransformation.None
            } else {
                // Otherwise each character is drawn masked; only the display changes, and apiKey
                // still holds the real text.
                PasswordVisualTransformation()
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        // The model field has no supporting hint or special keyboard, unlike the URL field; its
        // handler is remembered the same way.
        OutlinedTextField(
            value = model.value,
            onValueChange = remember { AiModelChange(model) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.label_model)) },
            placeholder = { Text(stringResource(R.string.placeholder_model)) },
            singleLine = true,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The action gets the holders themselves rather than their values, so whatever it
            // reads from them is current at that moment; it is rebuilt on every recomposition.
            Button(
                onClick = AiSaveAction(app, context, baseUrl, apiKey, model),
                enabled = dirty,
            ) {
                Text(stringResource(R.string.action_save))
            }
            // The test action receives the form holders, the topics, the coroutine scope and the
            // three result holders; the button stays disabled while testing is true, so it cannot
            // start a second test.
            OutlinedButton(
                onClick = AiTestAction(
                    topics,
                    coroutineScope,
                    testing,
                    testResult,
                    baseUrl,
                    apiKey,
                    model,
                    context,
                    app,
                    testOk,
                ),
                enabled = !testing.value,
            ) {
                // The label receives the same testing holder that disables the button.
                AiTestButtonLabel(testing)
            }
        }
        // A null testResult draws nothing; a non-null one is coloured by testOk, using primary for
        // true and error for false.
        testResult.value?.let { message ->
            Text(
                text = message,
                color = if (testOk.value) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.error
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The warning reads aiConfigComplete from the settings snapshot, not from the field
        // holders, so typing in the fields does not by itself hide it.
        if (!settings.value.aiConfigComplete) {
            Text(
                stringResource(R.string.ai_config_incomplete_hint),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
