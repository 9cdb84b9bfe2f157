package com.tortator.scrapbox.ingest

import com.tortator.scrapbox.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IngestRulesTest : AppTest() {
    @Test
    fun gates() = db {
        var ai = false
        val ingest = EntryIngest(app.repository, aiEnabled = { ai })
        assertEquals(IngestResult.SkippedEmpty, ingest.ingest(" \n ", "share"))
        assertEquals(IngestResult.SkippedEmpty, ingest.ingest(null, null))
        val first = ingest.ingest("  hi ", null) as IngestResult.Inserted
        assertEquals("收集箱", first.noteName)
        assertFalse(first.routingPending)
        val saved = app.repository.entry(first.id)!!
        assertEquals("hi" to "", saved.text to saved.source)
        assertNull(saved.routeStatus)
        assertEquals(IngestResult.SkippedDuplicate, ingest.ingest("hi", "share"))
        // With AI off only the default note's newest entry counts; with AI on, the newest of all.
        val tech = app.repository.notes().first { it.name == "技术" }
        app.repository.moveEntry(first.id, tech.id, "ai")
        assertTrue(ingest.ingest("hi", "share") is IngestResult.Inserted)
        ai = true
        assertEquals(IngestResult.SkippedDuplicate, ingest.ingest("hi", "share"))
        val pending = ingest.ingest("new", "share") as IngestResult.Inserted
        assertTrue(pending.routingPending)
        assertEquals("pending", app.repository.entry(pending.id)!!.routeStatus)
    }
}
