/*
 * Tests each settings section through the UI. It covers managing topics and the default note name,
 * the show-seconds switch on every timestamp, and AI settings with connection tests against
 * ChatServerStub. It also covers archive restore and export of all notes as one markdown text. The
 * helpers scroll the section's lazy list before acting. expectToast resets and then polls the
 * toast shadow, so a toast from an earlier step can never satisfy a later check. State is checked
 * both on screen and through app.settings or the repository.
 */
package com.tortator.scrapbox

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.tortator.scrapbox.ai.AiConfig
import com.tortator.scrapbox.data.ARCHIVE_RETENTION_MILLIS
import com.tortator.scrapbox.summary.SummaryPrompt
import com.tortator.scrapbox.summary.SummaryRetention
import com.tortator.scrapbox.util.TimeFormat
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ChatServerStub

/** Topics and names, export all, AI settings, show seconds and the archive: home → settings → section. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest : ComposeAppTest() {
    /**
     * Opens settings from home, then the section with the given title.
     */
    private fun open(section: Int) {
        compose.onNodeWithContentDescription(s(R.string.content_desc_settings)).performClick()
        compose.onNodeWithText(s(section)).performClick()
    }

    /** Scrolls the section's list to the node with [text] and returns that node. */
    private fun node(text: String, matcher: SemanticsMatcher = hasText(text)) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher).let { compose.onNode(matcher) }

    /**
     * Finds the field by its label text, then clears it before typing, since input appends.
     */
    private fun field(label: String, text: String) = node(label).run { performTextClearance(); performTextInput(text) }

    private fun click(text: String) = node(text).performClick()

    private fun dialogButton(text: String) = inDialog(text).performClick()

    /**
     * Resets toasts before the action so only a toast it triggers can match, and idles the main
     * looper on each poll so posted toasts show up within 10 seconds.
     */
    private fun expectToast(id: Int, vararg args: Any, action: () -> Unit) {
        ShadowToast.reset()
        action()
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() == s(id, *args)
        }
    }

    /** The topic row [name] (not a text field holding it) is in the section's list. */
    private fun topicShown(name: String) = runCatching { node(name, hasText(name) and !hasSetTextAction()) }.isSuccess

    /**
     * Replaces the text in the dialog's field; other fields on the page are not touched.
     */
    private fun rename(name: String) =
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).run { performTextClearance(); performTextInput(name) }

    /**
     * Sends back through the activity's dispatcher on the UI thread.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun topicsAndDefaultNoteAreManagedInSettings() {
        open(R.string.settings_section_collect)
        field(s(R.string.label_default_note_name), "默认")
        // The first rename button is the one for the default note's name field.
        expectToast(R.string.toast_renamed) { compose.onAllNodesWithText(s(R.string.action_rename_short)).onFirst().performClick() }
        assertEquals("默认", db { app.repository.defaultNote() }.name)

        // A name of only a space is refused as empty.
        field(s(R.string.label_new_topic), " ")
        expectToast(R.string.toast_name_empty) { click(s(R.string.action_add)) }
        field(s(R.string.label_new_topic), "读书")
        click(s(R.string.action_add))
        compose.waitUntil(10_000) { topicShown("读书") }
        val entry = add("读书", "人类简史第三章", 1_000)

        // The last rename button belongs to the newest topic, 读书.
        compose.onAllNodesWithText(s(R.string.action_rename_short)).onLast().performClick()
        rename("技术")
        // "技术" already exists, so the save must be refused.
        expectToast(R.string.toast_name_taken) { dialogButton(s(R.string.action_save)) }
        rename("阅读")
        dialogButton(s(R.string.action_save))
        compose.waitUntil(10_000) { topicShown("阅读") && !topicShown("读书") }

        compose.onAllNodesWithText(s(R.string.action_delete)).onLast().performClick()
        // The dialog names the topic and the default note that will receive its entries.
        compose.onNodeWithText(s(R.string.dialog_delete_topic_message, "阅读", "默认")).assertExists()
        dialogButton(s(R.string.action_delete))
        compose.waitUntil(10_000) { !topicShown("阅读") }
        val notes = db { app.repository.notes() }
        // The default note stays first, and the entry of the deleted topic moved to it.
        assertEquals(listOf("默认", "技术", "认知", "投资", "生活"), notes.map { it.name })
        assertEquals(listOf(entry), db { app.repository.entries(notes[0].id) }.map { it.id })
    }

    @Test
    fun showSecondsChangesEveryTimeStamp() {
        // Built in the system zone so that the formatted times read 07:08 and 07:08:09.
        val at = LocalDateTime.of(2024, 5, 6, 7, 8, 9).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        add("技术", "协程取消要点", at)
        val row = hasText("技术") and hasText(s(R.string.entry_count, 1))
        compose.waitUntil(10_000) { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(row).performClick()
        waitForText("2024-05-06 07:08")
        back()
        open(R.string.settings_section_collect)
        click(s(R.string.setting_show_seconds))
        assertTrue(app.settings.state.value.showSeconds)
        // Two back presses leave the section and then settings.
        repeat(2) { back() }
        // The " · " prefix matches the review card's line rather than the note row.
        waitForText(" · 2024-05-06 07:08:09") // the review card on home
        compose.onNode(row).performClick()
        waitForText("2024-05-06 07:08:09")
    }

    @Test
    fun aiSettingsAreSavedAndTested(): Unit = ChatServerStub("key-1").use { server ->
        open(R.string.settings_section_ai)
        click(s(R.string.setting_ai_module))
        waitForText(s(R.string.setting_ai_module_on_desc))
        assertTrue(app.settings.ai.moduleEnabled)
        // Turning routing on without a config shows a toast, yet the switch state is still saved
        // as on.
        expectToast(R.string.toast_ai_config_required) { click(s(R.string.setting_ai_routing)) }
        assertTrue(app.settings.state.value.aiEnabled)

        field(s(R.string.ai_base_url), server.baseUrl)
        field(s(R.string.ai_api_key), "wrong-key")
        field(s(R.string.label_model), "m")
        click(s(R.string.action_test_connection))
        // A wrong key makes the stub answer HTTP 401.
        waitForText(s(R.string.ai_test_failed, "HTTP 401"))
        field(s(R.string.ai_api_key), "key-1")
        click(s(R.string.action_test_connection))
        // The correct key gets a match for the first sample topic.
        waitForText(s(R.string.ai_test_matched, s(R.string.ai_test_sample_topic_1)))
        // Several save buttons exist; only the enabled one has unsaved changes.
        expectToast(R.string.toast_saved) { compose.onNode(hasText(s(R.string.action_save)) and isEnabled()).performClick() }
        assertEquals(AiConfig(server.baseUrl, "key-1", "m"), app.settings.aiConfig())

        field(s(R.string.label_summary_prompt), "只列要点")
        node(s(R.string.action_save), hasText(s(R.string.action_save)) and isEnabled()).performClick()
        assertEquals("只列要点", app.settings.state.value.summaryPrompt)
        // Reset restores SummaryPrompt.DEFAULT.
        expectToast(R.string.toast_reset_default) { click(s(R.string.action_reset_default)) }
        assertEquals(SummaryPrompt.DEFAULT, app.settings.state.value.summaryPrompt)

        click(s(R.string.retention_days, 30))
        assertEquals(SummaryRetention.THIRTY_DAYS, app.settings.state.value.summaryRetention)
        // The 30-day option must show as selected.
        node(s(R.string.retention_days, 30)).assertIsSelected()
    }

    @Test
    fun archiveShowsClearedEntriesAndRestoresThem() {
        val ids = listOf(add("技术", "协程取消要点", 1_000), add("投资", "指数基金定投", 2_000))
        // Archived a minute ago, so the oldest expiry shown is archivedAt plus
        // ARCHIVE_RETENTION_MILLIS.
        val archivedAt = System.currentTimeMillis() - 60_000
        db { app.archive.clearAfterExport(ids, archivedAt) }
        open(R.string.settings_section_archive)
        click(s(R.string.setting_clear_after_export))
        assertTrue(app.settings.state.value.clearAfterExport)
        // node throws if the text cannot be scrolled to, so this line serves as an assertion.
        node(s(R.string.archive_count, 2))
        node(s(R.string.archive_oldest_expires, TimeFormat.format(archivedAt + ARCHIVE_RETENTION_MILLIS, false)))

        click(s(R.string.action_restore_all))
        compose.onNodeWithText(s(R.string.dialog_restore_message, 2)).assertExists()
        expectToast(R.string.toast_restored, 2) { dialogButton(s(R.string.action_restore)) }
        // The count drops to 0 and each entry returns to its own note.
        waitForText(s(R.string.archive_count, 0))
        assertEquals(listOf("协程取消要点"), entries("技术").map { it.text })
        assertEquals(listOf("指数基金定投"), entries("投资").map { it.text })
    }

    @Test
    fun exportAllSharesOneMarkdownOfAllNotes() {
        open(R.string.settings_section_archive)
        // With no entries, export only shows a toast and starts nothing.
        expectToast(R.string.toast_no_content) { click(s(R.string.action_export_all)) }
        assertNull(shadowOf(app).peekNextStartedActivity())
        add("技术", "协程取消要点", 1_000)
        add("投资", "指数基金定投", 2_000)
        click(s(R.string.action_export_all))
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Uses the typed getParcelableExtra overload.
        val md = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val time = { at: Long -> TimeFormat.format(at, false) }
        assertTrue(md, md.startsWith("# ScrapBox 导出 "))
        // The notes appear in order with dated entries, and a note with no entries, such as 认知,
        // still gets its own heading.
        assertTrue(md, md.contains("## 技术\n\n### ${time(1_000)}\n\n协程取消要点\n\n## 认知\n\n## 投资\n\n### ${time(2_000)}\n\n指数基金定投"))
    }
}
