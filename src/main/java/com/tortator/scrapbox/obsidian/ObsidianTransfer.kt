/*
 * Runs one export pass to an Obsidian folder: pending entries are filtered to exportable ones,
 * grouped by note, rendered as Markdown blocks in export order, then appended to or created as
 * each note's file. Only ids from files that were written get the transfer mark and, when the
 * clear setting returns true, are archived. The returned status and message summarise written
 * entries, files and failures.
 */
package com.tortator.scrapbox.obsidian

import com.tortator.scrapbox.archive.ArchiveManager
import com.tortator.scrapbox.ingest.NoteStore
import com.tortator.scrapbox.util.MarkdownExporter

/**
 * Appends every entry not yet transferred to its note's Markdown file in the Obsidian folder, one file per
 * note. Entries of a file that could not be written stay pending for the next run.
 */
class ObsidianTransfer(
    private val store: NoteStore,
    private val archive: ArchiveManager,
    private val clearAfterExport: () -> Boolean,
    private val showSeconds: () -> Boolean,
) {
    /**
     * nowMillis is used both as the transfer mark time and as the archive time. An empty pending
     * list returns NOTHING without reading notes or touching the sink.
     */
    suspend fun run(sink: ObsidianSink?, nowMillis: Long): TransferResult {
        if (sink == null) return TransferResult(TransferStatus.NO_FOLDER, 0, 0, 0, 0, "未选择文件夹或授权已失效")
        val pending = MarkdownExporter.exportable(store.pendingObsidian())
        if (pending.isEmpty()) return TransferResult(TransferStatus.NOTHING, 0, 0, 0, 0, "没有待转移的条目")

        val notes = store.allNotes()
        // assign receives every note, including those with nothing pending.
        val fileNames = ObsidianFileNames.assign(notes)
        val byNote = pending.groupBy { it.noteId }
        // Existing names are lowercased, and so is each lookup below, so a file whose name differs
        // only in case is appended to rather than created again.
        val existing = sink.list().map { it.lowercase() }.toSet()
        // Read once, so every block written in this run uses the same time format.
        val showSec = showSeconds()
        val writtenIds = mutableListOf<Long>()
        var files = 0
        var failed = 0
        var error: String? = null
        // Iterating notes rather than byNote writes files in allNotes order; a pending entry whose
        // noteId is not among those notes is never written or marked.
        for (note in notes) {
            // Notes with nothing pending are skipped; within a note, entries are sorted by
            // MarkdownExporter.ORDER.
            val entries = byNote[note.id]?.sortedWith(MarkdownExporter.ORDER) ?: continue
            val file = fileNames.getValue(note.id)
            // Blocks are separated by a blank line and the text ends in a newline; two entries
            // give first block, blank line, second block, trailing newline.
            val text = entries.joinToString("\n\n") { MarkdownExporter.entryBlock(it, showSec) } + "\n"
            try {
                // An existing file goes through ObsidianAppender; otherwise the sink creates it
                // with the text.
                if (file.lowercase() in existing) ObsidianAppender.append(sink, file, text) else sink.create(file, text)
                // Ids are added only after the write returns, so a throwing write leaves that
                // note's entries pending.
                writtenIds += entries.map { it.id }
                files++
            } catch (e: Exception) {
                // Failures are counted per file, and only the first failure's message, or its
                // exception class name, is kept.
                failed++
                if (error == null) error = e.message ?: e.javaClass.simpleName
            }
        }
        // Only ids from successful writes are marked, all with this run's timestamp.
        store.markObsidian(writtenIds, nowMillis)
        // Archiving covers the same written ids; cleared stays 0 when the setting is off.
        val cleared = if (clearAfterExport()) archive.clearAfterExport(writtenIds, nowMillis) else 0
        val written = writtenIds.size
        // Example: three notes with pending entries where one write throws gives files 2, failed 1
        // and PARTIAL; if all three throw, ERROR reports zero written.
        return when {
            failed == 0 -> TransferResult(
                TransferStatus.OK, written, 0, files, cleared,
                "已写入 $written 条到 $files 个文件" + if (cleared > 0) "，已归档 $cleared 条" else "",
            )
            files > 0 -> TransferResult(
                TransferStatus.PARTIAL, written, failed, files, cleared,
                "已写入 $written 条，$failed 个文件失败：$error",
            )
            else -> TransferResult(TransferStatus.ERROR, 0, failed, 0, 0, "$failed 个文件写入失败：$error")
        }
    }
}
