/*
 * Renders a settings switch whose whole row, including the title and description, is the touch
 * target. The caller owns the checked state: the row only reports the requested new value through
 * onCheckedChange, and it reflects the new state only once the caller passes a new checked value.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/**
 * A title and description beside a Switch; the whole row toggles.
 */
@Composable
internal fun SwitchRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // toggleable gives the row the Switch role and calls onCheckedChange with the opposite of
    // checked.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text all the width the Switch leaves free, which keeps the Switch
        // at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A null callback makes the Switch display-only, so taps reach only the row's toggleable
        // and each tap toggles once.
        Switch(checked = checked, onCheckedChange = null)
    }
}
