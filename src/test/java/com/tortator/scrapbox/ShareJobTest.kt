package com.tortator.scrapbox

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareJobTest : AppTest() {
    private fun share(text: String?): String {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text)
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
        idleApp()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun sharedTextGoesToTheDefaultNoteOnce() {
        assertEquals("已保存到「收集箱」", share("  第一条\n"))
        assertEquals("与最近一条相同，未重复保存", share("第一条"))
        assertEquals("没有可保存的内容", share("  "))
        assertEquals("没有可保存的内容", share(null))
        assertEquals("已保存到「收集箱」", share("第二条"))
        val entries = db { app.repository.entries(app.repository.defaultNote().id) }
        assertEquals(listOf("第一条" to "share", "第二条" to "share"), entries.map { it.text to it.source })
    }
}
