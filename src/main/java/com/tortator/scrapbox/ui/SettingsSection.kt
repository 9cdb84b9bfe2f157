/*
 * Settings sections, each pairing a stable string key with the string resource for its title.
 */
package com.tortator.scrapbox.ui

import com.tortator.scrapbox.R

internal enum class SettingsSection(val key: String, val titleRes: Int) {
    COLLECT("collect", R.string.settings_section_collect),
    AI("ai", R.string.settings_section_ai),
    ARCHIVE("archive", R.string.settings_section_archive),
    OBSIDIAN("obsidian", R.string.settings_section_obsidian),
    ABOUT("about", R.string.settings_section_about),
    ;

    companion object {
        /**
         * Linear search by exact, case-sensitive key, returning null for an unknown key: of("ai")
         * gives AI, while of("AI") gives null.
         */
        fun of(key: String): SettingsSection? = entries.find { it.key == key }
    }
}
