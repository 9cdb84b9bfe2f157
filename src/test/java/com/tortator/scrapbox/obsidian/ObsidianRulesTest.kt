package com.tortator.scrapbox.obsidian

import com.tortator.scrapbox.AppTest
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.NoteEntity
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObsidianRulesTest : AppTest() {
    /** Files in memory; [append] decides what appending does to a file. */
    private class MemorySink(var append: (String, String) -> Unit = { _, _ -> }) : ObsidianSink {
        val files = linkedMapOf<String, String>()
        var failCreate = false
        override fun list() = files.keys.toSet()
        override fun read(name: String) = files[name] ?: throw IOException("no $name")
        override fun create(name: String, content: String) {
            if (failCreate) throw IOException("denied")
            files[name] = content
        }
        override fun overwrite(name: String, content: String) { files[name] = content }
        override fun appendRaw(name: String, content: String) = append(name, content)
    }

    @Test
    fun appenderFallsBackAndRestores() {
        val sink = MemorySink()
        sink.append = { n, c -> sink.files[n] = sink.files[n] + c }
        sink.files["a"] = "old"
        ObsidianAppender.append(sink, "a", "new\n")
        assertEquals("old\nnew\n", sink.files["a"])
        sink.append = { _, _ -> throw UnsupportedOperationException() }
        ObsidianAppender.append(sink, "a", "x")
        assertEquals("old\nnew\nx", sink.files["a"])
        sink.append = { n, _ -> sink.files[n] = "garbled" }
        ObsidianAppender.append(sink, "a", "y")
        assertEquals("old\nnew\nx\ny", sink.files["a"])
        sink.append = { n, _ -> sink.files[n] = "half"; throw IOException("disk") }
        assertThrows(IOException::class.java) { ObsidianAppender.append(sink, "a", "z") }
        assertEquals("old\nnew\nx\ny", sink.files["a"])
    }

    @Test
    fun transferStatuses() = db {
        val repo = app.repository
        var clear = false
        val transfer = ObsidianTransfer(repo, app.archive, { clear }, { false })
        val sink = MemorySink()
        sink.append = { n, c -> sink.files[n] = sink.files[n] + c }
        assertEquals(TransferStatus.NO_FOLDER, transfer.run(null, 1).status)
        assertEquals(TransferStatus.NOTHING, transfer.run(sink, 1).status)

        val notes = repo.notes()
        val names = ObsidianFileNames.assign(notes)
        suspend fun add(note: NoteEntity, text: String, status: String? = null, summary: Boolean = false) = repo.insertEntry(
            EntryEntity(noteId = note.id, text = text, source = "share", createdAt = 0, routeStatus = status, aiSummary = summary),
        )
        add(notes[0], "a")
        add(notes[0], "waiting", status = "pending")
        add(notes[0], "summary", summary = true)
        add(notes[1], "b")
        sink.files[names.getValue(notes[1].id)] = "earlier"
        val ok = transfer.run(sink, 5)
        assertEquals(listOf(TransferStatus.OK, 2, 0, 2, 0), listOf(ok.status, ok.written, ok.failed, ok.files, ok.cleared))
        val inboxFile = sink.files.getValue(names.getValue(notes[0].id))
        assertEquals(true, inboxFile.startsWith("## ") && inboxFile.endsWith("\n\na\n"))
        assertEquals(true, sink.files.getValue(names.getValue(notes[1].id)).matches(Regex("earlier\n## .*\n\nb\n")))
        assertEquals(setOf("a", "b"), repo.allEntries().filter { it.obsidianAt == 5L }.map { it.text }.toSet())
        assertEquals(TransferStatus.NOTHING, transfer.run(sink, 6).status)

        clear = true
        add(notes[1], "c")
        add(notes[2], "d")
        sink.failCreate = true
        val partial = transfer.run(sink, 7)
        assertEquals(listOf(TransferStatus.PARTIAL, 1, 1, 1, 1), listOf(partial.status, partial.written, partial.failed, partial.files, partial.cleared))
        assertEquals(listOf("c"), repo.archive().map { it.text })
        val error = transfer.run(sink, 8)
        assertEquals(listOf(TransferStatus.ERROR, 0, 1), listOf(error.status, error.written, error.failed))
        assertEquals(listOf("d"), repo.pendingObsidian().filter { !it.aiSummary && it.routeStatus == null }.map { it.text })
    }
}
