/*
 * Keeps a back stack of screens in saveable Compose state, shows the top entry, and pops it on
 * system Back. When the stack is saved, each screen becomes a string through key(), and screenOf()
 * rebuilds the screens on restore. The callbacks handed to each screen push a new screen or pop
 * the current one.
 */
package com.tortator.scrapbox.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import com.tortator.scrapbox.ScrapBoxApp

/** 화면 라우팅 키 ↔ 화면 인스턴스 (백스택을 직렬화하기 위함). */
internal fun key(screen: Screen): String = when (screen) {
    Screen.Home -> "home"
    Screen.Search -> "search"
    Screen.Starred -> "starred"
    Screen.Settings -> "settings"
    is Screen.SettingsPage -> "settings:${screen.section.key}"
    // 기록 id 가 있으면 키에 포함한다.
    is Screen.Note ->
        if (screen.entryId == null) "note:${screen.id}" else "note:${screen.id}:${screen.entryId}"
}

/**
 * Reverses key(); a key it cannot parse falls back to Home, so "note:12:5" gives Note(12, 5),
 * while "note:x" gives Home.
 */
internal fun screenOf(key: String): Screen = when {
    key == "search" -> Screen.Search
    key == "starred" -> Screen.Starred
    key == "settings" -> Screen.Settings
    // A section key that SettingsSection.of rejects gives the settings list instead.
    key.startsWith("settings:") ->
        SettingsSection.of(key.removePrefix("settings:"))?.let { Screen.SettingsPage(it) }
            ?: Screen.Settings
    key.startsWith("note:") -> {
        // "12:5" splits into ["12", "5"], and "12" splits into ["12"]; getOrNull(1) then yields
        // null, so no entry id is passed.
        val parts = key.removePrefix("note:").split(":")
        parts[0].toLongOrNull()?.let { Screen.Note(it, parts.getOrNull(1)?.toLongOrNull()) }
            ?: Screen.Home
    }
    else -> Screen.Home
}

private fun MutableState<List<Screen>>.pop() {
    // Never removes the last screen, so stack.value.last() below always has an element.
    if (value.size > 1) value = value.dropLast(1)
}

private fun MutableState<List<Screen>>.push(s: Screen) {
    value = value + s
}

/**
 * 백스택 기반의 아주 작은 내비게이션. 외부 라이브러리 없이 화면을 쌓고 Back 으로 되돌린다.
 * 백스택은 [rememberSaveable] 로 보존된다.
 */
@Composable
fun AppNav(app: ScrapBoxApp) {
    val stack =
        rememberSaveable(stateSaver = listSaver<List<Screen>, String>(
            save = { it.map { s -> key(s) } },
            restore = { keys -> keys.map { screenOf(it) } },
        )) { mutableStateOf(listOf<Screen>(Screen.Home)) }

    // Enabled only above the root; at Home, Back passes on to other handlers.
    BackHandler(enabled = stack.value.size > 1) { stack.pop() }

    // The top of the stack is the visible screen.
    when (val screen = stack.value.last()) {
        Screen.Home -> HomeScreen(
            app = app,
            onOpenNote = { stack.push(Screen.Note(it)) },
            onOpenStarred = { stack.push(Screen.Starred) },
            onOpenSearch = { stack.push(Screen.Search) },
            onOpenSettings = { stack.push(Screen.Settings) },
        )
        Screen.Settings -> SettingsScreen(
            app = app,
            onBack = { stack.pop() },
            onOpenSection = { stack.push(Screen.SettingsPage(it)) },
        )
        is Screen.SettingsPage -> SettingsSectionScreen(
            app = app,
            section = screen.section,
            onBack = { stack.pop() },
        )
        Screen.Search -> SearchScreen(
            app = app,
            onBack = { stack.pop() },
            onOpenNote = { stack.push(Screen.Note(it)) },
        )
        Screen.Starred -> StarredScreen(
            app = app,
            onBack = { stack.pop() },
            onOpenNote = { noteId, entryId -> stack.push(Screen.Note(noteId, entryId)) },
        )
        is Screen.Note -> NoteDetailScreen(
            app = app,
            noteId = screen.id,
            focusEntryId = screen.entryId,
            onBack = { stack.pop() },
        )
    }
}
