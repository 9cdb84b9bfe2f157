/*
 * Base class for tests that drive the app's screens through MainActivity, built on AppTest's
 * per-test database. It provides string lookup, waits for text and toasts that also pump the main
 * looper and snapshot notifications, and repository shortcuts that find notes by name and insert
 * entries. It also provides navigation helpers that open a note from the home list, tap text,
 * match nodes inside dialogs and read the clipboard. Most helpers go through until, which gives up
 * after 15 seconds.
 */
package com.tortator.scrapbox

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.EntrySource
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Base of the job tests that drive the app's screens from MainActivity, with the helpers they share. */
abstract class ComposeAppTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Formats a string resource with the given arguments, for example s(R.string.entry_count, 2).
     */
    fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Waits for [cond], running the main looper too (toasts posted there, snapshot changes from Room's thread). */
    fun until(cond: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); Snapshot.sendApplyNotifications(); cond() }
    /**
     * With substring set to true, the text may be part of a longer node text.
     */
    fun waitForText(text: String, substring: Boolean = false) = until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Only the latest toast is compared, so a later toast with different text makes the wait fail.
     */
    fun waitForToast(id: Int, vararg a: Any) = until { ShadowToast.getTextOfLatestToast() == s(id, *a) }

    /**
     * Returns null when no note has that name. entries and add use !! on this result, so they
     * throw NullPointerException for an unknown name.
     */
    fun note(name: String) = db { app.repository.notes().firstOrNull { it.name == name } }
    fun entries(name: String) = db { app.repository.entries(note(name)!!.id) }
    /**
     * Inserts directly through the repository, with source SHARE and createdAt 1000 unless the
     * caller gives other values.
     */
    fun add(name: String, text: String, at: Long = 1_000, status: String? = null, summary: Boolean = false) = db {
        app.repository.insertEntry(EntryEntity(noteId = note(name)!!.id, text = text, source = EntrySource.SHARE, createdAt = at, routeStatus = status, aiSummary = summary))
    }

    /** Opens the note [name] from the home list. */
    fun open(name: String) = (hasClickAction() and hasText(name)).let { row ->
        until { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        // The first match is clicked, because more than one clickable node can contain the name.
        compose.onAllNodes(row).onFirst().performClick()
    }
    fun tap(id: Int) = compose.onNodeWithText(s(id)).performClick()
    /**
     * Matches the text only when it sits inside a dialog, which skips the same text on the screen
     * behind it.
     */
    fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!
    /**
     * Returns null when the clipboard holds no clip.
     */
    fun clip() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
}
