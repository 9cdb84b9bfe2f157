/*
 * Navigation destinations as a sealed set, so a when over Screen must cover every case; Note and
 * SettingsPage carry the data needed to open them.
 */
package com.tortator.scrapbox.ui

internal sealed interface Screen {
    data object Home : Screen
    data object Search : Screen
    data object Starred : Screen

    /**
     * [entryId] = 该笔记中正在被引用 / 跳转的 entry（null = 普通打开，不定位）。
     */
    data class Note(val id: Long, val entryId: Long? = null) : Screen
    data object Settings : Screen
    data class SettingsPage(val section: SettingsSection) : Screen
}
