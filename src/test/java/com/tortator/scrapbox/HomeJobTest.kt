/*
 * Drives the home screen through the full app. The first test inserts entries with timestamps
 * based on the current time. It then checks each note row's entry count and compact last time,
 * including the dash shown for a note with no entries, and opens a note to see its entries. The
 * paste test feeds the clipboard an empty text, a new text, the same text again and a second text,
 * and checks the toast for each case and the stored entries. The summary test uses ChatServerStub:
 * with the module off or no credentials the button is hidden, a wrong key fails with HTTP 401 and
 * stores nothing, and a retry with the right key stores one summary entry in the inbox.
 */
package com.tortator.scrapbox

import android.content.ClipData
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tortator.scrapbox.data.EntrySource
import com.tortator.scrapbox.util.TimeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ChatServerStub

/** The home list and opening a note, paste from home, and the all-notes summary from the home top bar. */
@RunWith(RobolectricTestRunner::class)
class HomeJobTest : ComposeAppTest() {
    /** A home row: clickable, holding every one of [texts]. */
    private fun row(vararg texts: String) =
        compose.onNode(texts.fold(hasClickAction()) { m: SemanticsMatcher, t -> m and hasText(t) })

    /**
     * Paste and the all-notes summary both write to the default note, so the paste and summary
     * assertions read from here.
     */
    private fun defaultEntries() = db { app.repository.entries(app.repository.defaultNote().id) }

    @Test
    fun homeListsNotesWithCountAndLastTimeAndOpensOne() {
        // The times are relative to now, so the compact time shown on screen matches
        // TimeFormat.compact of the same value.
        val now = System.currentTimeMillis()
        add("技术", "协程取消要点", now - 3_600_000)
        add("技术", "Room 迁移步骤", now)
        add("投资", "指数基金定投", now - 40L * 86_400_000)
        // Seeing the count of 2 means the inserted data has reached the home list.
        waitForText(s(R.string.entry_count, 2))
        listOf("收集箱", "认知").forEach { row(it, s(R.string.entry_count, 0)).assertIsDisplayed() }
        row("技术", s(R.string.entry_count, 2), TimeFormat.compact(now)).assertIsDisplayed()
        row("投资", s(R.string.entry_count, 1), TimeFormat.compact(now - 40L * 86_400_000)).assertIsDisplayed()
        // 生活 has no entries, so its row shows 0 entries and a dash instead of a time.
        row("生活", s(R.string.entry_count, 0), "—").assertIsDisplayed()

        row("技术").performClick()
        // Once the note is open, the home rows are gone.
        row("投资").assertDoesNotExist()
        waitForText("协程取消要点")
        compose.onNodeWithText("协程取消要点").assertIsDisplayed()
        compose.onNodeWithText("Room 迁移步骤").assertIsDisplayed()
    }

    @Test
    fun pasteSavesClipboardTextAndRefusesEmptyAndRepeated() {
        val paste = compose.onNodeWithContentDescription(s(R.string.source_clipboard))
        // An empty clip gives toast_no_content and saves nothing.
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        paste.performClick()
        waitForText(s(R.string.toast_no_content))
        clipboard.setPrimaryClip(ClipData.newPlainText("", "剪贴板里的第一段"))
        paste.performClick()
        waitForText(s(R.string.toast_inserted_into, "收集箱"))
        // Pasting the same text a second time gives toast_duplicate instead of a second entry.
        paste.performClick()
        waitForText(s(R.string.toast_duplicate))
        clipboard.setPrimaryClip(ClipData.newPlainText("", "第二段"))
        paste.performClick()
        // No toast is awaited for the second text, so the test waits for the stored count instead.
        // Sorting by id gives the order of insertion.
        compose.waitUntil(15_000) { defaultEntries().size == 2 }
        assertEquals(
            listOf("剪贴板里的第一段", "第二段").map { it to EntrySource.CLIPBOARD },
            defaultEntries().sortedBy { it.id }.map { it.text to it.source },
        )
    }

    @Test
    fun summaryOfAllNotesFromHomeTopBar() = ChatServerStub("key-1").use { server ->
        add("技术", "协程取消要点", 1_000)
        add("投资", "指数基金定投", 2_000)
        val button = compose.onNodeWithText(s(R.string.ai_summary))
        button.assertDoesNotExist()
        app.settings.ai.moduleEnabled = true
        compose.waitForIdle()
        button.assertDoesNotExist() // module on, but no key or model yet
        // With a wrong key the request fails with HTTP 401. The failure message carries the
        // status, and no entry is saved.
        app.settings.saveAi(server.baseUrl, "wrong-key", "m")
        button.performClick()
        waitForText(s(R.string.summary_failed, "HTTP 401"))
        assertTrue(defaultEntries().isEmpty())

        app.settings.saveAi(server.baseUrl, "key-1", "m")
        // Retrying after the right key is saved sends the request again.
        compose.onNodeWithText(s(R.string.action_retry)).performClick()
        waitForText(s(R.string.summary_created, "收集箱"))
        val summary = defaultEntries().single()
        assertEquals(EntrySource.AI_SUMMARY_ALL, summary.source)
        assertTrue(summary.aiSummary)
        // The expected text lists the two entries as bullet lines, in createdAt order: 1000 first,
        // then 2000.
        assertEquals("- 协程取消要点\n- 指数基金定投", summary.text)
    }
}
