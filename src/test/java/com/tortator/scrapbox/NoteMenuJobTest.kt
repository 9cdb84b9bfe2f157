package com.tortator.scrapbox

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyNotDefined
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.EntrySource
import com.tortator.scrapbox.util.MarkdownExporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J6 and J7 note parts: the note menu renames, deletes a topic note, copies and shares the note. */
@RunWith(RobolectricTestRunner::class)
class NoteMenuJobTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Closes the activity before AppTest cancels the app's work and lets go of its database, so no screen outlives them. */
    @After
    fun closeActivity() = compose.activityRule.scenario.close()

    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    private fun note(name: String) = db { app.repository.notes().firstOrNull { it.name == name } }
    private fun entries(name: String) = db { app.repository.entries(note(name)!!.id) }
    private fun add(name: String, text: String, summary: Boolean = false) = db {
        app.repository.insertEntry(EntryEntity(noteId = note(name)!!.id, text = text, source = EntrySource.SHARE, createdAt = 1_000, aiSummary = summary))
    }
    private fun open(name: String) = (hasClickAction() and hasText(name)).let { row ->
        until { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(row).onFirst().performClick()
    }
    /** Waits for [cond], running the main looper too (toasts posted there, snapshot changes from Room's thread). */
    private fun until(cond: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); Snapshot.sendApplyNotifications(); cond() }
    private fun waitForText(text: String, substring: Boolean = false) = until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForToast(id: Int, vararg a: Any) = until { ShadowToast.getTextOfLatestToast() == s(id, *a) }
    private fun tap(id: Int) = compose.onNodeWithText(s(id)).performClick()
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /** The top bar's icon buttons without a label: share, then the menu. */
    private fun menu() = (hasClickAction() and keyNotDefined(SemanticsProperties.ContentDescription) and keyNotDefined(SemanticsProperties.Text)).let { icon ->
        until { compose.onAllNodes(icon).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(icon)[1].performClick()
    }
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!
    private fun clip() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun renameRefusesEmptyAndTakenNamesAndDeletingATopicMovesItsEntries() {
        add("技术", "协程要点")
        open("技术")
        menu()
        tap(R.string.action_rename)
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextClearance()
        inDialog(s(R.string.action_save)).performClick()
        waitForToast(R.string.toast_name_empty)
        field.performTextInput("投资")
        inDialog(s(R.string.action_save)).performClick()
        waitForToast(R.string.toast_name_taken)
        field.performTextClearance()
        field.performTextInput("编程")
        inDialog(s(R.string.action_save)).performClick()
        waitForToast(R.string.toast_renamed)
        waitForText("编程")
        assertTrue(note("技术") == null && note("编程") != null)

        menu()
        tap(R.string.action_delete_note)
        inDialog(s(R.string.dialog_delete_note_message, "编程")).assertExists()
        inDialog(s(R.string.action_delete)).performClick()
        until { note("编程") == null }
        assertEquals(listOf("协程要点"), entries("收集箱").map { it.text })
        until { compose.onAllNodesWithContentDescription(s(R.string.content_desc_search)).fetchSemanticsNodes().isNotEmpty() }

        open("收集箱")
        menu()
        compose.onNodeWithText(s(R.string.action_rename)).assertExists()
        compose.onNodeWithText(s(R.string.action_delete_note)).assertDoesNotExist()
    }

    @Test
    fun exportNoteByCopyAndShareAndArchiveWhatWasExported() {
        add("技术", "第一条")
        add("技术", "第二条")
        add("技术", "- 旧总结", summary = true)
        val md = MarkdownExporter.note("技术", entries("技术").filter { !it.aiSummary }, false)
        open("技术")
        waitForText("第二条")
        menu()
        tap(R.string.action_copy_all)
        assertEquals(md, clip())
        waitForToast(R.string.toast_copied_count, 2)

        menu()
        tap(R.string.action_share_all)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(md, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        app.settings.setClearAfterExport(true)
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        menu()
        tap(R.string.action_copy_all)
        inDialog(s(R.string.dialog_pre_export_message)).assertExists()
        inDialog(s(R.string.dialog_copy_all_and_clear)).performClick()
        assertEquals(md, clip())
        inDialog(s(R.string.dialog_clear_message)).assertExists()
        inDialog(s(R.string.action_clear_count, 2)).performClick()
        until { db { app.repository.archive() }.size == 2 }
        waitForText(s(R.string.snackbar_cleared, 2))
        assertEquals(setOf("第一条", "第二条"), db { app.repository.archive() }.map { it.text }.toSet())
        assertEquals(listOf("- 旧总结"), entries("技术").map { it.text })
    }
}
