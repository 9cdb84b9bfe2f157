/*
 * Label for the test-connection button that reads the shared testing flag, showing the in-progress
 * text while AiTestAction runs and the normal action text otherwise.
 */
package com.tortator.scrapbox.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.tortator.scrapbox.R

@Composable
internal fun AiTestButtonLabel(testing: MutableState<Boolean>) {
    Text(stringResource(if (testing.value) R.string.ai_testing else R.string.action_test_connection))
}
