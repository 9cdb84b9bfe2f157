/*
 * Shows one settings section as its own screen and provides the pieces that the section bodies
 * share. SettingsSectionScreen puts the section's title in the top bar and reuses
 * SettingsBackButton. It then picks the body composable for the section and passes it the scaffold
 * padding, which the body must apply itself. The bodies build on SettingsList for the scrolling
 * container, with SettingsHeader and SettingsHint for group headings and explanatory lines.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.ScrapBoxApp

/**
 * One settings section: its title in the top bar and its controls in a list below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsSectionScreen(app: ScrapBoxApp, section: SettingsSection, onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(section.titleRes)) },
                navigationIcon = { SettingsBackButton(onBack) },
                windowInsets = AppInsets.topBar,
            )
        },
        contentWindowInsets = AppInsets.content,
    ) { padding ->
        when (section) {
            // The when has no else branch, so a new SettingsSection entry will not compile until
            // it gets a branch here.
            SettingsSection.COLLECT -> SettingsCollectSection(app, padding)
            SettingsSection.AI -> SettingsAiSection(app, padding)
            SettingsSection.ARCHIVE -> SettingsArchiveSection(app, padding)
            SettingsSection.OBSIDIAN -> SettingsObsidianSection(app, padding)
            // About is the only body that does not receive the app.
            SettingsSection.ABOUT -> SettingsAboutSection(padding)
        }
    }
}

/** The list every section fills. */
@Composable
internal fun SettingsList(padding: PaddingValues, content: LazyListScope.() -> Unit) {
    // The scaffold padding goes on the modifier, and the 16 dp content padding sits inside the
    // scrolling area, so the first and last items can scroll under that margin.
    LazyColumn(
        Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** A group heading inside a section. */
@Composable
internal fun SettingsHeader(text: String) {
    // The 8 dp top padding adds to the list's 12 dp spacing, which gives 20 dp above a heading and
    // sets it off from the group before it.
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A secondary explanatory line. */
@Composable
internal fun SettingsHint(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
