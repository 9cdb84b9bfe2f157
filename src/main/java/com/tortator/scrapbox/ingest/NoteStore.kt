/*
 * Narrow suspend data-access contract for ingest and routing. EntryRouter reads entries and topic
 * notes through it and writes back moves, deletions and status changes. It also covers listing,
 * timestamp marking, archiving, restoring and expiry of entries.
 */
package com.tortator.scrapbox.ingest

import com.tortator.scrapbox.data.ArchivedEntryEntity
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.NoteEntity

/**
 * 摄入/路由所用数据访问的窄接口。
 */
interface NoteStore {
    suspend fun defaultNote(): NoteEntity
    suspend fun note(id: Long): NoteEntity?
    suspend fun topicNotes(): List<NoteEntity>
    /**
     * EntryRouter compares only this entry's text when detecting a duplicate.
     */
    suspend fun newestInNote(noteId: Long): EntryEntity?
    suspend fun insertEntry(entry: EntryEntity): Long
    suspend fun entry(id: Long): EntryEntity?
    suspend fun moveEntry(id: Long, noteId: Long, status: String)
    suspend fun deleteEntry(id: Long)
    /**
     * EntryRouter passes null after a no-topic result and "failed" after a failure.
     */
    suspend fun setStatus(id: Long, status: String?)
    suspend fun allNotes(): List<NoteEntity>
    suspend fun entriesOf(noteId: Long): List<EntryEntity>
    suspend fun everyEntry(): List<EntryEntity>
    suspend fun newestOverall(): EntryEntity?
    suspend fun pendingObsidian(): List<EntryEntity>
    suspend fun markObsidian(ids: List<Long>, at: Long)
    suspend fun archiveAndDelete(rows: List<ArchivedEntryEntity>, ids: List<Long>)
    suspend fun archive(): List<ArchivedEntryEntity>
    suspend fun restoreArchive(entries: List<EntryEntity>)
    suspend fun purgeArchivedBefore(cutoff: Long): Int
    suspend fun expiredEntries(nowMillis: Long): List<EntryEntity>
    suspend fun entriesByIds(ids: List<Long>): List<EntryEntity>
}
