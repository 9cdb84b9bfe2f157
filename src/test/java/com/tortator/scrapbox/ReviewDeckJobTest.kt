/*
 * Checks the home review deck at a fixed 360x800dp screen, first by touch swipes and then by the
 * card's accessibility custom actions, which must do the same four things. Three AI summary
 * entries are inserted straight into the repository, and the activity is recreated so the deck
 * loads them. The tutorial hint must be dismissed once and stay gone after a later recreation.
 * Each assertion reads the card on screen and the repository, so the steps depend on the order of
 * the earlier ones.
 */
package com.tortator.scrapbox

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.EntrySource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home review deck, by swipes and by the card's accessibility actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ReviewDeckJobTest : ComposeAppTest() {
    /**
     * The three card texts; exactly one of them is shown at a time.
     */
    private val texts = listOf("第一张卡", "第二张卡", "第三张卡")
    /**
     * Only the card node defines custom actions, which is how it is found; the interaction is
     * resolved again on each use.
     */
    private val card = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))

    private fun exists(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * single() throws if no card text or more than one is on screen.
     */
    private fun shown() = texts.single { exists(it) }
    private fun entries() = db { app.repository.allEntries() }
    /**
     * Reads the stored starred flag, not the UI.
     */
    private fun starred(text: String) = entries().single { it.text == text }.starred

    /** Runs the current card's accessibility action named [label]. */
    private fun act(label: String) {
        val action = card.fetchSemanticsNode().config[SemanticsActions.CustomActions].single { it.label == label }
        compose.runOnUiThread { action.action() }
        compose.waitForIdle()
    }

    /**
     * Runs the gesture, then waits up to 5 seconds for the expected card change.
     */
    private fun swipe(gesture: () -> Unit, then: () -> Boolean) {
        gesture()
        compose.waitUntil(5_000) { then() }
    }

    @Test
    fun swipesAndAccessibilityActionsWorkTheDeck() {
        // AI summaries with an expiry, already transferred: an undone delete must bring every field back.
        val expiry = System.currentTimeMillis() + 2 * 86_400_000L
        db {
            val noteId = app.repository.defaultNote().id
            texts.forEach {
                app.repository.insertEntry(EntryEntity(noteId = noteId, text = it, source = EntrySource.AI_SUMMARY_NOTE, createdAt = 1_000, routeStatus = "ai", obsidianAt = 2_000, aiSummary = true, expiresAt = expiry))
            }
        }
        compose.activityRule.scenario.recreate() // the deck loads what is saved now
        // The tutorial hint pairs an arrow with the skip label.
        val tutorial = "← " + s(R.string.review_action_skip)
        compose.waitUntil(10_000) { exists(tutorial) }
        compose.onNodeWithText(tutorial).performClick()
        compose.waitUntil { !exists(tutorial) }
        assertTrue(app.settings.reviewTutorialSeen)

        // Swipes: left skips, right goes back, up stars (and unstars), down deletes with undo.
        val first = shown()
        swipe({ card.performTouchInput { swipeLeft() } }) { shown() != first }
        swipe({ card.performTouchInput { swipeRight() } }) { shown() == first }
        swipe({ card.performTouchInput { swipeUp() } }) { shown() != first }
        compose.waitUntil { starred(first) }
        // Going back shows the starred marker on the first card.
        swipe({ card.performTouchInput { swipeRight() } }) { shown() == first }
        compose.onNodeWithContentDescription(s(R.string.review_starred)).assertExists()
        // A second swipe up on a starred card unstars it.
        swipe({ card.performTouchInput { swipeUp() } }) { shown() != first }
        compose.waitUntil { !starred(first) }
        val second = shown()
        // Snapshot of the entry before it is deleted.
        val before = entries().single { it.text == second }
        swipe({ card.performTouchInput { swipeDown() } }) { shown() != second }
        compose.waitUntil { entries().size == 2 }
        compose.waitUntil(5_000) { exists(s(R.string.review_deleted)) }
        compose.onNodeWithText(s(R.string.action_undo)).performClick()
        compose.waitUntil { entries().map { it.text }.sorted() == texts.sorted() }
        // The restored row must equal the snapshot taken before the delete.
        assertEquals(before, entries().single { it.text == second })
        compose.waitUntil { exists(s(R.string.review_remaining, 3)) } // the deck has reloaded

        // The same four as accessibility actions.
        val a = shown()
        act(s(R.string.review_action_skip))
        assertNotEquals(a, shown())
        act(s(R.string.review_action_prev))
        assertEquals(a, shown())
        act(s(R.string.review_action_star))
        assertTrue(starred(a))
        act(s(R.string.review_action_prev))
        // After going back the card is a, which is starred, so the action on offer is unstar.
        act(s(R.string.review_action_unstar))
        compose.waitUntil { !starred(a) }
        val b = shown()
        act(s(R.string.action_delete))
        compose.waitUntil { entries().none { it.text == b } }

        // Finishing the round offers another one.
        act(s(R.string.review_action_skip))
        compose.onNodeWithText(s(R.string.review_round_done)).assertExists()
        compose.onNodeWithText(s(R.string.review_again)).performClick()
        compose.waitUntil { texts.any { exists(it) } }

        // The tutorial was shown once only.
        compose.activityRule.scenario.recreate()
        compose.waitUntil { texts.any { exists(it) } }
        assertFalse(exists(tutorial))
    }
}
