package com.tortator.scrapbox.archive

import com.tortator.scrapbox.data.ARCHIVE_RETENTION_MILLIS
import com.tortator.scrapbox.data.ArchivedEntryEntity
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.ingest.NoteStore

/**
 * Handles moving exported notes into the Archive and keeping its 7-day TTL.
 * Storage access is delegated to [NoteStore].
 */
class ArchiveManager(
    private val store: NoteStore,
    private val retentionMillis: Long = ARCHIVE_RETENTION_MILLIS,
) {

    /**
     * Moves [entryIds] from their notes into the Archive after an export.
     * Returns the number of entries archived.
     *
     * AI-summary entries are NOT archived — they stay in the note (with their
     * expiry). Only ordinary entries are cleaned out of the note.
     */
    suspend fun clearAfterExport(entryIds: List<Long>, nowMillis: Long = System.currentTimeMillis()): Int {
        if (entryIds.isEmpty()) return 0
        // If every entry is an AI summary, the filtered list is empty and archiveRows returns 0.
        val entries = store.entriesByIds(entryIds).filter { !it.aiSummary }
        return archiveRows(entries, nowMillis)
    }

    /** Archives entries whose expiresAt has passed (e.g. expired AI summaries). */
    suspend fun archiveExpiredSummaries(nowMillis: Long = System.currentTimeMillis()): Int {
        val expired = store.expiredEntries(nowMillis)
        return archiveRows(expired, nowMillis)
    }

    private suspend fun archiveRows(entries: List<EntryEntity>, nowMillis: Long): Int {
        if (entries.isEmpty()) return 0
        val noteNames = mutableMapOf<Long, String>()
        // Sorted by createdAt, with id breaking ties, so archive rows are built in a stable
        // chronological order.
        val archived = entries
            .sortedWith(compareBy({ it.createdAt }, { it.id }))
            .map { e ->
                val name = noteNames.getOrPut(e.noteId) { store.note(e.noteId)?.name ?: "" }
                ArchivedEntryEntity(
                    originalNoteId = e.noteId,
                    noteName = name,
                    text = e.text,
                    source = e.source,
                    createdAt = e.createdAt,
                    archivedAt = nowMillis,
                    obsidianAt = e.obsidianAt,
                    aiSummary = e.aiSummary,
                    expiresAt = e.expiresAt,
                )
            }
        store.archiveAndDelete(archived, entries.map { it.id })
        return archived.size
    }

    /** Deletes archive entries older than the retention window. */
    suspend fun purgeExpired(nowMillis: Long = System.currentTimeMillis()): Int =
        store.purgeArchivedBefore(nowMillis - retentionMillis)

    /** Restores every archived entry back into its original note (or default note). */
    suspend fun restoreAll(nowMillis: Long = System.currentTimeMillis()): Int {
        // Purge first so entries already past the retention window are dropped instead of
        // restored.
        purgeExpired(nowMillis)
        val archived = store.archive()
        if (archived.isEmpty()) return 0
        val defaultNoteId = store.defaultNote().id
        val noteExists = mutableMapOf<Long, Boolean>()
        val restored = archived.map { a ->
            val exists = noteExists.getOrPut(a.originalNoteId) { store.note(a.originalNoteId) != null }
            val targetNote = if (exists) a.originalNoteId else defaultNoteId
            EntryEntity(
                noteId = targetNote,
                text = a.text,
                source = a.source,
                createdAt = a.createdAt,
                obsidianAt = a.obsidianAt,
                aiSummary = a.aiSummary,
                expiresAt = if (a.expiresAt != null && a.expiresAt > nowMillis) a.expiresAt else null,
            )
        }
        store.restoreArchive(restored)
        return restored.size
    }
}
