package com.tortator.scrapbox.archive

import com.tortator.scrapbox.AppTest
import com.tortator.scrapbox.data.ARCHIVE_RETENTION_MILLIS
import com.tortator.scrapbox.data.EntryEntity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveRulesTest : AppTest() {
    @Test
    fun clearExpireRestoreAndPurge() = db {
        val repo = app.repository
        val archive = app.archive
        val (inbox, tech, mind) = repo.notes()
        fun entry(note: Long, text: String, summary: Boolean = false, expires: Long? = null, starred: Boolean = false) =
            EntryEntity(noteId = note, text = text, source = "share", createdAt = 10, aiSummary = summary, expiresAt = expires, starred = starred)
        val a = repo.insertEntry(entry(tech.id, "a"))
        val s = repo.insertEntry(entry(tech.id, "s", summary = true, expires = 5_000))
        repo.insertEntry(entry(inbox.id, "old summary", summary = true, expires = 500))
        repo.insertEntry(entry(inbox.id, "starred summary", summary = true, expires = 500, starred = true))
        val m = repo.insertEntry(entry(mind.id, "m"))

        // Exported summaries stay in their note; ordinary entries move to the archive with their note's name.
        assertEquals(1, archive.clearAfterExport(listOf(a, s), nowMillis = 1_000))
        assertEquals(listOf("s"), repo.entries(tech.id).map { it.text })
        assertEquals(listOf("技术"), repo.archive().map { it.noteName })

        // Only unstarred entries whose expiry has passed are archived.
        assertEquals(1, archive.archiveExpiredSummaries(nowMillis = 1_000))
        assertEquals(setOf("starred summary", "s", "m"), repo.allEntries().map { it.text }.toSet())

        assertEquals(1, archive.clearAfterExport(listOf(m), nowMillis = 1_000 + ARCHIVE_RETENTION_MILLIS))
        repo.deleteTopic(mind.id)
        // Restoring drops what is past the 7 days, puts the rest back (the default note when its own is gone)
        // and clears expiry that has passed.
        assertEquals(1, archive.restoreAll(nowMillis = 1_001 + ARCHIVE_RETENTION_MILLIS))
        assertEquals(listOf("m" to null), repo.entries(inbox.id).filter { it.text == "m" }.map { it.text to it.expiresAt })
        assertEquals(emptyList<Any>(), repo.archive())
    }
}
