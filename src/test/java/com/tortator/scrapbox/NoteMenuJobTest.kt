/*
 * Checks the note's top-bar menu. One test renames with validation, deletes a topic note and
 * verifies its entries fall back to 收集箱, then shows that 收集箱 offers rename but not delete. The
 * other test builds the expected markdown with MarkdownExporter and compares it with what copy and
 * share produce. With clear-after-export on, it then checks that copying is followed by a clear
 * dialog that archives only the exported entries. Both tests reopen the menu before every action
 * because a tap closes it.
 */
package com.tortator.scrapbox

import android.content.ClipData
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyNotDefined
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.tortator.scrapbox.util.MarkdownExporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The note menu renames, deletes a topic note, copies and shares the note. */
@RunWith(RobolectricTestRunner::class)
class NoteMenuJobTest : ComposeAppTest() {
    /** Closes the activity before AppTest cancels the app's work and lets go of its database, so no screen outlives them. */
    @After
    fun closeActivity() = compose.activityRule.scenario.close()

    /** The top bar's icon buttons without a label: share, then the menu. */
    private fun menu() = (hasClickAction() and keyNotDefined(SemanticsProperties.ContentDescription) and keyNotDefined(SemanticsProperties.Text)).let { icon ->
        until { compose.onAllNodes(icon).fetchSemanticsNodes().size == 2 }
        // Waiting for both icons first keeps the index stable; index 1 is the second icon, the
        // menu.
        compose.onAllNodes(icon)[1].performClick()
    }

    @Test
    fun renameRefusesEmptyAndTakenNamesAndDeletingATopicMovesItsEntries() {
        add("技术", "协程要点")
        open("技术")
        menu()
        tap(R.string.action_rename)
        // Restricted to a text field inside a dialog, so no other field on the screen can match.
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
        // The old name must be gone and the new one present, so the note was renamed in place
        // rather than copied.
        assertTrue(note("技术") == null && note("编程") != null)

        menu()
        tap(R.string.action_delete_note)
        inDialog(s(R.string.dialog_delete_note_message, "编程")).assertExists()
        inDialog(s(R.string.action_delete)).performClick()
        until { note("编程") == null }
        // Deleting the topic note moves its entry to 收集箱.
        assertEquals(listOf("协程要点"), entries("收集箱").map { it.text })
        until { compose.onAllNodesWithContentDescription(s(R.string.content_desc_search)).fetchSemanticsNodes().isNotEmpty() }

        // The default note's menu offers rename but no delete.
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
        // The expected markdown is built from the non-summary entries only, so copy and share must
        // leave "- 旧总结" out.
        val md = MarkdownExporter.note("技术", entries("技术").filter { !it.aiSummary }, false)
        open("技术")
        waitForText("第二条")
        menu()
        tap(R.string.action_copy_all)
        assertEquals(md, clip())
        // A count of 2 rather than 3 confirms that the summary was not copied.
        waitForToast(R.string.toast_copied_count, 2)

        menu()
        tap(R.string.action_share_all)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Uses the older getParcelableExtra overload, which is marked deprecated.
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
        // The archive fills with exactly the two exported entries.
        until { db { app.repository.archive() }.size == 2 }
        waitForText(s(R.string.snackbar_cleared, 2))
        assertEquals(setOf("第一条", "第二条"), db { app.repository.archive() }.map { it.text }.toSet())
        // The summary stays in the note because only exported entries are archived.
        assertEquals(listOf("- 旧总结"), entries("技术").map { it.text })
    }
}
