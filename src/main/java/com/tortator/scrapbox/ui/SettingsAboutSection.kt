/*
 * Builds the about page as one settings list: a privacy header followed by five fixed paragraphs.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.tortator.scrapbox.R

@Composable
internal fun SettingsAboutSection(padding: PaddingValues) {
    SettingsList(padding) {
        item { SettingsHeader(stringResource(R.string.section_privacy)) }
        // items adds one lazy row per string resource id, so adding an id here adds a paragraph in
        // the same body style.
        items(
            listOf(
                R.string.about_privacy_1,
                R.string.about_privacy_2,
                R.string.about_privacy_3,
                R.string.about_privacy_4,
                R.string.about_privacy_5,
            ),
        ) { Text(stringResource(it), style = MaterialTheme.typography.bodyMedium) }
    }
}
