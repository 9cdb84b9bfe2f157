/*
 * Exercises the settings' Obsidian section end to end. It runs a transfer with no folder, then
 * picks a folder through a fake documents provider and turns on the daily job. It changes the
 * job's time, transfers twice and finally runs the worker with the job switched on and off.
 * WorkManager is replaced by its test version before each test, so the unique work's state and
 * initial delay can be read directly. The steps share one vault folder and the app's Obsidian
 * preferences, so each assertion relies on the runs before it.
 */
package com.tortator.scrapbox

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.EntrySource
import com.tortator.scrapbox.obsidian.ObsidianFileNames
import com.tortator.scrapbox.obsidian.ObsidianWorker
import com.tortator.scrapbox.obsidian.SafObsidianSink
import com.tortator.scrapbox.obsidian.WorkTransferScheduler
import com.tortator.scrapbox.util.TimeFormat
import java.io.File
import java.time.Duration
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.LocalDocumentsProvider

/** The Obsidian folder, daily time, the WorkManager job, transfer now and the last run, from the settings. */
@RunWith(RobolectricTestRunner::class)
class ObsidianJobTest : ComposeAppTest() {
    /**
     * Gives a fresh vault directory per test, removed afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Must run before any scheduling so that WorkManager.getInstance returns the test instance.
     */
    @Before
    fun initWork() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    private fun click(text: String) {
        // The settings list is lazy, so the target is scrolled into composition before it is
        // clicked.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /** Whether the settings list holds [text], scrolling to it. */
    private fun shown(text: String) =
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess

    /**
     * get() blocks on the future; the test WorkManager answers at once.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WorkTransferScheduler.WORK_NAME).get()

    /** Taps "transfer now", waits for its toast (shown once the run is recorded) and checks the last-run line. */
    private fun transferNow(): String {
        // Records the toast count before the tap so the wait ends only on a new toast.
        val toasts = ShadowToast.shownToastCount()
        click(s(R.string.action_transfer_now))
        waitUntil { ShadowToast.shownToastCount() > toasts }
        val p = app.obsidianPrefs
        // The toast and the last-run line must both show the stored lastMessage, and the line also
        // shows lastRunAt.
        assertEquals(p.lastMessage, ShadowToast.getTextOfLatestToast())
        assertTrue(shown(s(R.string.obsidian_last_run_with_message, TimeFormat.format(p.lastRunAt!!, false), p.lastMessage!!)))
        return p.lastMessage!!
    }

    /**
     * Inserts an entry into the note with the given name; first() throws if no note has that name.
     */
    private fun add(note: String, text: String) = db {
        val id = app.repository.notes().first { it.name == note }.id
        app.repository.insertEntry(EntryEntity(noteId = id, text = text, source = EntrySource.SHARE, createdAt = System.currentTimeMillis()))
    }

    @Test
    fun folderTimeJobAndTransfers() {
        compose.onNodeWithContentDescription(s(R.string.content_desc_settings)).performClick()
        click(s(R.string.settings_section_obsidian))
        assertTrue(shown(s(R.string.obsidian_folder_none)) && shown(s(R.string.obsidian_never)))
        // With no folder chosen, the run's message says no folder was selected.
        assertTrue("未选择文件夹" in transferNow())
        // No success time is shown yet, because the only run so far failed.
        assertTrue(!shown(s(R.string.obsidian_last_success, TimeFormat.format(app.obsidianPrefs.lastRunAt!!, false))))

        // Two notes with pending entries; the 技术 file already exists in the folder, 收集箱's does not.
        val dir = tmp.newFolder("vault")
        // Exposes dir through a document tree URI that stands in for the folder picker's result.
        val tree = LocalDocumentsProvider.register(dir)
        // Maps each note id to its file name, so the test knows which file in the vault belongs to
        // which note.
        val names = db { ObsidianFileNames.assign(app.repository.notes()) }
        val byName = db { app.repository.notes().associate { it.name to names.getValue(it.id) } }
        val tech = File(dir, byName.getValue("技术")).apply { writeText("旧内容\n") }
        val inbox = File(dir, byName.getValue("收集箱"))
        db { app.save("收集的第一条", EntrySource.SHARE) }
        add("技术", "协程取消要点")

        click(s(R.string.action_choose_folder))
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Answers the captured picker request with RESULT_OK and the tree URI, as the system
        // picker would.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        compose.waitUntil { shown(s(R.string.action_change_folder)) }
        assertEquals(s(R.string.toast_folder_selected), ShadowToast.getTextOfLatestToast())
        // The app must persist both read and write access to the tree.
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission && it.isWritePermission })
        assertTrue(shown(SafObsidianSink.displayPath(tree.toString())!!) && !shown(s(R.string.obsidian_folder_invalid)))

        // The switch schedules the daily job; a new time reschedules it at that time.
        click(s(R.string.setting_obsidian))
        // Exactly one unfinished work item exists, and it is enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, work().single { !it.state.isFinished }.state)
        click(s(R.string.action_change_time))
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(7, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main looper so that the dialog button's click reaches the app before polling.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitUntil { shown(s(R.string.obsidian_daily_at, "07:30")) }
        // The next run is now plus the work's initial delay; it must fall at 07:30 local time.
        val next = ZonedDateTime.now().plus(Duration.ofMillis(work().single { !it.state.isFinished }.initialDelayMillis))
        assertEquals(7 to 30, next.hour to next.minute)

        // Transfer now: one file per note, the existing one appended to, the other created.
        assertEquals("已写入 2 条到 2 个文件", transferNow())
        assertTrue(shown(s(R.string.obsidian_last_success, TimeFormat.format(app.obsidianPrefs.lastSuccessAt!!, false))))
        // Only the two note files exist in the vault.
        assertEquals(setOf(tech.name, inbox.name), dir.list()!!.toSet())
        assertTrue(tech.readText().let { it.startsWith("旧内容\n") && "协程取消要点" in it })
        assertTrue("收集的第一条" in inbox.readText())

        // A second run appends only what is new.
        add("技术", "Room 迁移步骤")
        assertEquals("已写入 1 条到 1 个文件", transferNow())
        val techText = tech.readText()
        // Splitting on a text yields 2 parts when it occurs exactly once, so the first entry was
        // not written again, and the new entry follows it.
        assertTrue(techText.split("协程取消要点").size == 2 && techText.indexOf("Room 迁移步骤") > techText.indexOf("协程取消要点"))
        // The inbox entry also appears once, so a second run adds nothing to a file with nothing
        // new.
        assertEquals(1, inbox.readText().split("收集的第一条").size - 1)

        // The scheduled worker transfers while enabled; switched off, the job is cancelled and the worker does nothing.
        db { app.save("定时转存的一条", EntrySource.SHARE) }
        // Builds and runs ObsidianWorker directly, without waiting for its schedule.
        val worker = { db { TestListenableWorkerBuilder<ObsidianWorker>(app).build().doWork() } }
        assertTrue(worker() is ListenableWorker.Result.Success)
        assertTrue("定时转存的一条" in inbox.readText())
        click(s(R.string.setting_obsidian))
        // Switching off must cancel every work item of the unique name.
        assertTrue(work().all { it.state == WorkInfo.State.CANCELLED })
        db { app.save("关闭后的一条", EntrySource.SHARE) }
        // The result is ignored here; the check is that the inbox file did not gain the new entry.
        worker()
        assertTrue("关闭后的一条" !in inbox.readText())
    }
}
