/*
 * Renders one settings-list entry as a full-width clickable row with the section title, a status
 * subtitle derived from the settings snapshot and a trailing chevron, then a divider beneath it.
 * Tapping anywhere on the row hands the section to onOpen.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R
import com.tortator.scrapbox.prefs.SettingsSnapshot

/**
 * Being an extension on LazyItemScope, this can only be called from inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.SettingsScreenItem(
    section: SettingsSection,
    onOpen: (SettingsSection) -> Unit,
    s: SettingsSnapshot,
) {
    val subtitle = when (section) {
        SettingsSection.COLLECT -> stringResource(R.string.settings_collect_subtitle)
        // The checks run in order, so a disabled module hides an incomplete config, and incomplete
        // config hides routing. For example, with the module disabled and config incomplete, the
        // row shows the disabled status.
        SettingsSection.AI -> when {
            !s.aiModuleEnabled -> stringResource(R.string.status_disabled)
            !s.aiConfigComplete -> stringResource(R.string.settings_ai_subtitle_incomplete)
            s.routingActive -> stringResource(R.string.settings_ai_subtitle_routing)
            else -> stringResource(R.string.settings_ai_subtitle_summary)
        }
        SettingsSection.ARCHIVE -> stringResource(
            if (s.clearAfterExport) R.string.settings_archive_subtitle_on else R.string.settings_archive_subtitle_off
        )
        SettingsSection.OBSIDIAN -> stringResource(
            if (s.obsidianEnabled) R.string.status_enabled else R.string.status_disabled
        )
        SettingsSection.ABOUT -> stringResource(R.string.settings_about_subtitle)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen(section) }
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all leftover width, pinning the chevron to the right
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(section.titleRes), style = MaterialTheme.typography.titleMedium)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleLarge)
    }
    // The divider is drawn under every item, including the last.
    HorizontalDivider()
}
