/*
 * Checks the note screen's per-entry actions and its one-note summary, using a local
 * ChatServerStub as the AI endpoint. The first test opens 收集箱 with three entries, one of them
 * marked failed. It then runs, in order, rendering, copy, delete with undo, move, retry of the
 * failed route and the link dialog. Each step depends on the state the previous one left, so
 * reordering them changes which entries are present. The second test checks that the summary
 * button needs a model name and that the summary shows its expiry.
 */
package com.tortator.scrapbox

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.font.FontWeight
import com.tortator.scrapbox.util.TimeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ChatServerStub

/** The note screen and its one-note summary: home → tap a note → act on its entries and its top bar. */
@RunWith(RobolectricTestRunner::class)
class NoteJobTest : ComposeAppTest() {
    /** Closes the activity before AppTest cancels the app's work and lets go of its database, so no screen outlives them. */
    @After
    fun closeActivity() = compose.activityRule.scenario.close()

    /**
     * Every entry row has the same action buttons, so the button is picked by its content
     * description plus an ancestor with a child showing the entry's text.
     */
    private fun action(desc: Int, text: String) = compose.onNode(hasContentDescription(s(desc)) and hasAnyAncestor(hasAnyChild(hasText(text))))

    @Test
    fun noteScreenRendersCopiesDeletesMovesRetriesAndOpensLinksAfterAsking() = ChatServerStub("k").use { server ->
        app.settings.ai.moduleEnabled = true
        app.settings.setAiEnabled(true)
        app.settings.saveAi(server.baseUrl, "k", "m")
        add("收集箱", "**粗体** 开头\n\n- 列表项")
        add("收集箱", "[示例链接](https://example.com)")
        val failed = add("收集箱", "投资：指数基金定投", status = "failed")
        open("收集箱")
        waitForText("粗体 开头")
        // single() because the entry renders as one annotated string; the "**" markers are gone
        // and "粗体" must carry a bold span.
        val bold = compose.onNodeWithText("粗体 开头").fetchSemanticsNode().config[SemanticsProperties.Text].single()
        assertTrue(bold.spanStyles.any { it.item.fontWeight == FontWeight.Bold && bold.text.substring(it.start, it.end) == "粗体" })
        compose.onNodeWithText("列表项").assertExists()
        // The "- " list marker must render as a bullet glyph rather than as raw markdown.
        compose.onNodeWithText("•").assertExists()

        action(R.string.action_copy, "粗体 开头").performClick()
        // Copy puts the raw markdown on the clipboard, not the rendered text.
        assertEquals("**粗体** 开头\n\n- 列表项", clip())
        waitForToast(R.string.toast_copied)

        action(R.string.action_delete, "粗体 开头").performClick()
        // The entry count goes from 3 to 2 after delete and back to 3 after undo.
        until { entries("收集箱").size == 2 }
        waitForText(s(R.string.snackbar_entry_deleted))
        tap(R.string.action_undo)
        until { entries("收集箱").size == 3 }
        waitForText("粗体 开头")

        action(R.string.action_move, "粗体 开头").performClick()
        // The move dialog leaves out the current note, which would otherwise be listed with the
        // default suffix.
        inDialog("收集箱" + s(R.string.suffix_default)).assertDoesNotExist()
        inDialog("技术").performClick()
        until { entries("技术").size == 1 }
        waitForText(s(R.string.snackbar_moved_to, "技术"))
        assertEquals(listOf("**粗体** 开头\n\n- 列表项"), entries("技术").map { it.text })
        compose.onNodeWithText("粗体 开头").assertDoesNotExist()

        // Exactly one retry button exists, because only the entry added with status "failed" has
        // one.
        assertEquals(1, compose.onAllNodesWithContentDescription(s(R.string.action_retry_route)).fetchSemanticsNodes().size)
        action(R.string.action_retry_route, "投资：指数基金定投").performClick()
        // Lets the app's background routing call to the stub finish before polling for the entry
        // to move to 投资.
        idleApp()
        until { entries("投资").map { it.id } == listOf(failed) }
        waitForToast(R.string.toast_routed, "投资")

        compose.onNodeWithText("示例链接").performTouchInput { click() }
        inDialog(s(R.string.link_open_title)).assertExists()
        inDialog(s(R.string.link_open_message)).assertExists()
        inDialog("https://example.com").assertExists()
        inDialog(s(R.string.action_cancel)).performClick()
        // Cancelling the dialog must start no activity.
        assertNull(shadowOf(app).peekNextStartedActivity())
        compose.onNodeWithText("示例链接").performTouchInput { click() }
        inDialog(s(R.string.action_open_link)).performClick()
        val view = shadowOf(app).nextStartedActivity
        // Confirming sends an ACTION_VIEW intent carrying the link's URL.
        assertEquals(Intent.ACTION_VIEW to "https://example.com", view.action to view.dataString)
    }

    @Test
    fun summaryOfOneNoteFromItsTopBarShowsItsExpiry() = ChatServerStub("k").use { server ->
        add("技术", "协程取消")
        add("技术", "Room 迁移")
        app.settings.ai.moduleEnabled = true
        app.settings.saveAi(server.baseUrl, "k", "")
        open("技术")
        waitForText("Room 迁移")
        compose.onNodeWithText(s(R.string.ai_summary)).assertDoesNotExist()
        app.settings.saveAi(server.baseUrl, "k", "m")
        tap(R.string.ai_summary)
        waitForText(s(R.string.summary_created, "技术"))
        val summary = entries("技术").single { it.aiSummary }
        // The expected summary is a bullet list of the two entry texts, in the order they were
        // added.
        assertEquals("- 协程取消\n- Room 迁移", summary.text)
        // expiresAt must be set on the summary entry; substring matching is used because the
        // expiry sits inside a longer line.
        waitForText(s(R.string.summary_expires_at, TimeFormat.format(summary.expiresAt!!, false)), substring = true)
    }
}
