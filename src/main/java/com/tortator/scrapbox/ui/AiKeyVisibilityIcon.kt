/*
 * Icon button that flips the caller-owned showKey flag on each tap; it keeps no state of its own.
 */
package com.tortator.scrapbox.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.tortator.scrapbox.R

/**
 * Toggles whether the API key field shows its text.
 */
@Composable
internal fun AiKeyVisibilityIcon(showKey: MutableState<Boolean>) {
    IconButton(onClick = { showKey.value = !showKey.value }) {
        // The icon shows what a tap will do: VisibilityOff while the key is visible, Visibility
        // while hidden, each with the matching hide or show description.
        if (showKey.value) {
            Icon(Icons.Default.VisibilityOff, stringResource(R.string.action_hide))
        } else {
            Icon(Icons.Default.Visibility, stringResource(R.string.action_show))
        }
    }
}
