/*
 * Drives the real UI under Robolectric to check three routes between home and a note: the search
 * field, the starred pill with its list, and the back stack across activity recreation. Each test
 * adds entries first, then finds nodes by text, content description or semantic action. It polls
 * with until before asserting, because repository writes and recomposition land after the
 * triggering call returns.
 */
package com.tortator.scrapbox

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search, starred and the back stack: the ways from home to a note and back. */
@RunWith(RobolectricTestRunner::class)
class NavigationJobTest : ComposeAppTest() {
    /** Closes the activity before AppTest cancels the app's work and lets go of its database, so no screen outlives them. */
    @After
    fun closeActivity() = compose.activityRule.scenario.close()

    /**
     * Counts matching nodes instead of asserting, so it returns false rather than throwing when
     * the text is absent and can be polled inside until.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Home is recognised by the search button being present, so false means another screen has
     * replaced home.
     */
    private fun onHome() = compose.onAllNodesWithContentDescription(s(R.string.content_desc_search)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun searchHighlightsHitsWithTheirNoteAndAHitOpensItsNote() {
        add("技术", "Kotlin 协程取消")
        add("投资", "指数基金定投")
        compose.onNodeWithContentDescription(s(R.string.content_desc_search)).performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("协程")
        until { shown("Kotlin 协程取消") }
        // Reads the annotated string behind the hit row; Text semantics holds a list, and first()
        // takes the row's visible text.
        val hit = compose.onNodeWithText("Kotlin 协程取消").fetchSemanticsNode().config[SemanticsProperties.Text].first()
        // Collects the substrings of every bold span. Expecting exactly ["协程"] shows the query is
        // bolded once and nothing else in "Kotlin 协程取消" is.
        assertEquals(listOf("协程"), hit.spanStyles.filter { it.item.fontWeight == FontWeight.Bold }.map { hit.text.substring(it.start, it.end) })
        // One node must carry both the entry text and its note name, so the hit is labelled with
        // the note it belongs to.
        compose.onNode(hasText("Kotlin 协程取消") and hasText("技术")).assertIsDisplayed()

        // performTextInput appends, so without this clearance the query would become "协程没有这个词".
        field.performTextClearance()
        field.performTextInput("没有这个词")
        until { !shown("Kotlin 协程取消") }

        field.performTextClearance()
        field.performTextInput("指数")
        until { shown("指数基金定投") }
        compose.onNodeWithText("指数基金定投").performClick()
        until { shown("投资") }
        // No text field remains after the tap, which shows the hit left the search screen instead
        // of only filtering it.
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
        compose.onNodeWithText("指数基金定投").assertIsDisplayed()
    }

    @Test
    fun starPillOpensStarredListAndAnItemOpensItsNoteAtThatEntry() {
        // ids keep insertion order, so ids.last() is the id of "第 30 条".
        val ids = (1..30).map { add("技术", "第 $it 条") }
        until { shown(s(R.string.entry_count, 30)) }
        // With nothing starred, the pill labelled with a count of 1 is absent; it must appear once
        // the repository stars entry 30.
        compose.onNodeWithText(s(R.string.home_starred, 1)).assertDoesNotExist()
        db { app.repository.setStarred(ids.last(), true) }
        until { shown(s(R.string.home_starred, 1)) }
        compose.onNodeWithText(s(R.string.home_starred, 1)).performClick()
        // A starred-list row carries the entry text and a "技术 · " label, which sets it apart from
        // other nodes showing the same text.
        val item = hasText("第 30 条") and hasText("技术 · ", substring = true)
        until { compose.onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(s(R.string.starred_title)).assertIsDisplayed()
        compose.onNode(item).performClick()
        until { shown("第 30 条") }
        compose.onNodeWithText("第 30 条").assertIsDisplayed()
        // With 30 entries in the note, the first entry being absent is how the test checks that
        // the note opened at entry 30 rather than at its start.
        compose.onNodeWithText("第 1 条").assertDoesNotExist()
    }

    @Test
    fun openNoteSurvivesRecreationAndBackReturnsHome() {
        add("技术", "协程取消要点")
        // Matches a clickable home row that shows the note name "技术".
        val row = hasClickAction() and hasText("技术")
        until { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(row).onFirst().performClick()
        until { shown("协程取消要点") && !onHome() }
        compose.activityRule.scenario.recreate()
        until { shown("协程取消要点") }
        compose.onNodeWithContentDescription(s(R.string.content_desc_back)).assertIsDisplayed()
        assertEquals(false, onHome())
        // Back is dispatched on the UI thread through the activity's dispatcher, the same path a
        // system back takes, and it must pop the note to reveal home.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        until { onHome() }
        compose.onNodeWithContentDescription(s(R.string.content_desc_back)).assertDoesNotExist()
    }
}
