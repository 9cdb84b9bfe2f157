/*
 * Draws the top-level settings list and supplies the back button that the section screens also
 * use. SettingsScreen collects the app's settings state and lays out one row per SettingsSection
 * entry, passing each row the current settings snapshot for its subtitle. Tapping a row hands that
 * section to onOpenSection, and the back arrow calls onBack. The top bar and the content area take
 * their insets from the shared AppInsets values.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp

/**
 * The settings list: one row per [SettingsSection], each with a subtitle from the settings snapshot.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsScreen(app: ScrapBoxApp, onBack: () -> Unit, onOpenSection: (SettingsSection) -> Unit) {
    // The State object is kept and its value is read inside the row lambda, so each row gets the
    // snapshot current at that composition.
    val settings = app.settings.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = { SettingsBackButton(onBack) },
                windowInsets = AppInsets.topBar,
            )
        },
        contentWindowInsets = AppInsets.content,
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp),
        ) {
            // Rows are keyed by the section's key, so the key values must be unique across
            // entries; LazyColumn throws on a duplicate key.
            items(SettingsSection.entries, key = { it.key }) { section ->
                SettingsScreenItem(section, onOpenSection, settings.value)
            }
        }
    }
}

/**
 * SettingsScreen and SettingsSectionScreen both use this button, so every settings bar shows the
 * same arrow and content description.
 */
@Composable
internal fun SettingsBackButton(onBack: () -> Unit) {
    // The auto-mirrored arrow flips in right-to-left layouts.
    IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.content_desc_back)) }
}
