/*
 * Runs AI routing against ChatServerStub without any UI, and reads results from the toasts and the
 * repository. The first save uses a wrong key, and the test expects a failure that leaves the
 * entry in 收集箱. After the key is corrected, a retry moves it to 投资, and text that fits no topic
 * stays unrouted. A pending entry inserted by hand is then routed when onCreate runs again.
 */
package com.tortator.scrapbox

import android.os.Looper
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.EntrySource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ChatServerStub

@RunWith(RobolectricTestRunner::class)
class RoutingJobTest : AppTest() {
    /**
     * Idles the app's work first and then the main looper, so the toast posted after routing is
     * visible.
     */
    private fun toastAfterRouting(): String {
        idleApp()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Returns the entry's note name paired with its route status.
     */
    private fun placeOf(text: String) = db {
        val e = app.repository.allEntries().single { it.text == text }
        app.repository.note(e.noteId)!!.name to e.routeStatus
    }

    @Test
    fun savedEntriesAreRoutedToTheirTopic() = ChatServerStub("key").use { server ->
        app.settings.saveAi(server.baseUrl, "wrong key", "m")
        app.settings.ai.moduleEnabled = true
        app.settings.setAiEnabled(true)
        val saved = db { app.save("一个关于投资的想法", EntrySource.SHARE) }
        assertEquals("已保存，正在归类…", app.ingestMessage(saved, ""))
        assertEquals("归类失败，留在「收集箱」：HTTP 401", toastAfterRouting())
        assertEquals("收集箱" to "failed", placeOf("一个关于投资的想法"))

        app.settings.saveAi(server.baseUrl, "key", "m")
        // Retries every entry, though only the failed one exists at this point.
        db { app.repository.allEntries() }.forEach { app.retryRoute(it.id) }
        assertEquals("已归入「投资」", toastAfterRouting())
        assertEquals("投资" to "ai", placeOf("一个关于投资的想法"))

        db { app.save("今天天气不错", EntrySource.CLIPBOARD) }
        assertEquals("没有合适的主题，留在「收集箱」", toastAfterRouting())
        // No fitting topic leaves the route status null rather than failed.
        assertEquals("收集箱" to null, placeOf("今天天气不错"))

        // An entry left pending by an earlier run is routed when the app starts.
        db { app.repository.insertEntry(EntryEntity(noteId = 1, text = "技术笔记", source = "share", createdAt = 0, routeStatus = "pending")) }
        // Calling onCreate again runs the start-up routing that picks up pending entries.
        app.onCreate()
        idleApp()
        assertEquals("技术" to "ai", placeOf("技术笔记"))
    }
}
