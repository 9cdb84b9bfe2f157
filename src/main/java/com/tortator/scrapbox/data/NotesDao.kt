/*
 * Gives Room access to the notes, entries and archived_entries tables, both as Flows that emit
 * again when those tables change and as one-shot suspend calls. Every note listing puts the
 * default note first, then sorts by position, then by id. The @Transaction methods call the
 * simpler queries in a fixed order, so each group of writes commits or rolls back together.
 * archiveAndDelete moves entries out to archived_entries, and restoreArchive moves them back.
 */
package com.tortator.scrapbox.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface NotesDao {
    // ---- notes ----
    @Query("SELECT * FROM notes ORDER BY isDefault DESC, position ASC, id ASC")
    fun observeNotes(): Flow<List<NoteEntity>>

    /**
     * The LEFT JOIN keeps notes that have no entries. COUNT(e.id) skips the null ids, so an empty
     * note gets entryCount 0 and lastAt null.
     */
    @Query("""
        SELECT n.id, n.name, n.isDefault, n.position,
               COUNT(e.id) AS entryCount, MAX(e.createdAt) AS lastAt
        FROM notes n LEFT JOIN entries e ON e.noteId = n.id
        GROUP BY n.id
        ORDER BY n.isDefault DESC, n.position ASC, n.id ASC
    """)
    fun observeSummaries(): Flow<List<NoteSummary>>

    @Query("SELECT * FROM notes ORDER BY isDefault DESC, position ASC, id ASC")
    suspend fun getNotes(): List<NoteEntity>

    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun getNote(id: Long): NoteEntity?

    @Query("SELECT * FROM notes WHERE id = :id")
    fun observeNote(id: Long): Flow<NoteEntity?>

    @Query("SELECT * FROM notes WHERE isDefault = 1 LIMIT 1")
    suspend fun getDefaultNote(): NoteEntity?

    @Query("SELECT COALESCE(MAX(position), 0) FROM notes")
    suspend fun maxPosition(): Int

    /**
     * The unique index allows at most one match, and = compares case-sensitively, so "Work" does
     * not find "work".
     */
    @Query("SELECT * FROM notes WHERE name = :name LIMIT 1")
    suspend fun findNoteByName(name: String): NoteEntity?

    @Insert
    suspend fun insertNote(note: NoteEntity): Long

    /**
     * A name already held by another note breaks the unique index, and Room throws
     * SQLiteConstraintException.
     */
    @Query("UPDATE notes SET name = :name WHERE id = :id")
    suspend fun renameNote(id: Long, name: String)

    /**
     * The isDefault = 0 guard makes this a no-op for the default note.
     */
    @Query("DELETE FROM notes WHERE id = :id AND isDefault = 0")
    suspend fun deleteTopicNote(id: Long)

    /** Deletes a note but keeps its entries: moves them to the default note,
     *  then deletes the emptied note. */
    @Transaction
    suspend fun deleteTopicNoteKeepingEntries(noteId: Long, defaultNoteId: Long) {
        // Entries move first, so none are left pointing at the note id when it is deleted. If
        // noteId is the default note, the entries move onto the same note and the delete removes
        // nothing.
        moveAllEntries(noteId, defaultNoteId)
        deleteTopicNote(noteId)
    }

    // ---- entries ----
    @Insert
    suspend fun insertEntry(entry: EntryEntity): Long

    /**
     * "Newest" here means the highest id, not the latest createdAt.
     */
    @Query("SELECT * FROM entries ORDER BY id DESC LIMIT 1")
    suspend fun newestOverall(): EntryEntity?

    @Query("SELECT * FROM entries WHERE noteId = :noteId ORDER BY id DESC LIMIT 1")
    suspend fun newestInNote(noteId: Long): EntryEntity?

    @Query("SELECT * FROM entries WHERE noteId = :noteId ORDER BY id ASC")
    suspend fun getEntries(noteId: Long): List<EntryEntity>

    @Query("SELECT * FROM entries WHERE noteId = :noteId ORDER BY id ASC")
    fun observeEntries(noteId: Long): Flow<List<EntryEntity>>

    /** Starred entries across all notes, newest first. */
    @Query("SELECT e.id, e.noteId, n.name AS noteName, e.text, e.source, e.createdAt, e.starred " +
           "FROM entries e JOIN notes n ON n.id = e.noteId WHERE e.starred = 1 ORDER BY e.id DESC")
    fun observeStarred(): Flow<List<ReviewEntry>>

    @Query("SELECT * FROM entries WHERE id = :id")
    suspend fun getEntry(id: Long): EntryEntity?

    @Query("SELECT * FROM entries ORDER BY id ASC")
    suspend fun getAllEntries(): List<EntryEntity>

    @Query("SELECT * FROM entries WHERE id IN (:ids) ORDER BY id ASC")
    suspend fun getEntriesByIds(ids: List<Long>): List<EntryEntity>

    /**
     * Starred entries are never returned, and expiresAt must be set and strictly before now.
     */
    @Query("SELECT * FROM entries WHERE starred = 0 AND expiresAt IS NOT NULL AND expiresAt < :now ORDER BY id ASC")
    suspend fun expiredEntries(now: Long): List<EntryEntity>

    /** Up to [limit] random entries across all notes. */
    @Query("SELECT e.id, e.noteId, n.name AS noteName, e.text, e.source, e.createdAt, e.starred " +
           "FROM entries e JOIN notes n ON n.id = e.noteId ORDER BY RANDOM() LIMIT :limit")
    /**
     * RANDOM() orders every joined row before LIMIT applies, so the cost grows with the whole
     * table.
     */
    suspend fun randomReviewEntries(limit: Int): List<ReviewEntry>

    @Query("UPDATE entries SET starred = :starred WHERE id = :id")
    suspend fun setStarred(id: Long, starred: Boolean)

    /**
     * Passing null clears the status. Non-null values come from RouteStatus.
     */
    @Query("UPDATE entries SET routeStatus = :status WHERE id = :id")
    suspend fun setStatus(id: Long, status: String?)

    @Query("DELETE FROM entries WHERE id = :id")
    suspend fun deleteEntry(id: Long)

    /**
     * A plain != would drop rows whose routeStatus is NULL, because comparing with NULL yields
     * NULL. The IS NULL branch keeps them. So null and "failed" are returned, and "pending" is
     * not.
     */
    @Query("SELECT * FROM entries WHERE obsidianAt IS NULL AND (routeStatus IS NULL OR routeStatus != :pending) ORDER BY id ASC")
    suspend fun pendingObsidian(pending: String): List<EntryEntity>

    /**
     * Every id gets the same timestamp, and pendingObsidian no longer returns them afterwards.
     */
    @Query("UPDATE entries SET obsidianAt = :at WHERE id IN (:ids)")
    suspend fun markObsidian(ids: List<Long>, at: Long)

    @Query("UPDATE entries SET noteId = :toNoteId WHERE noteId = :fromNoteId")
    suspend fun moveAllEntries(fromNoteId: Long, toNoteId: Long)

    /**
     * The note and the status change in one statement, so a moved entry always carries the new
     * status.
     */
    @Query("UPDATE entries SET noteId = :noteId, routeStatus = :status WHERE id = :id")
    suspend fun moveEntry(id: Long, noteId: Long, status: String)

    // ---- search ----
    @Query(
        """
        SELECT e.id, e.noteId, n.name AS noteName, e.text, e.source, e.createdAt, e.routeStatus
        FROM entries e
        JOIN notes n ON n.id = e.noteId
        WHERE e.text LIKE '%' || :pattern || '%' ESCAPE '\' COLLATE NOCASE
        ORDER BY e.id DESC
        LIMIT 50
        """
    )
    /**
     * The pattern sits between % wildcards. Callers must backslash-escape %, _ and \ to match them
     * literally. NOCASE folds only ASCII letters, and at most the 50 highest ids are returned.
     */
    suspend fun search(pattern: String): List<SearchHit>

    /** Ids of the entries with the given status. */
    @Query("SELECT id FROM entries WHERE routeStatus = :status")
    suspend fun idsWithStatus(status: String): List<Long>

    // ---- archive ----
    @Insert
    suspend fun insertArchived(rows: List<ArchivedEntryEntity>)

    /**
     * Ordered by createdAt, not by archivedAt.
     */
    @Query("SELECT * FROM archived_entries ORDER BY createdAt DESC")
    suspend fun getArchive(): List<ArchivedEntryEntity>

    @Query("SELECT * FROM archived_entries ORDER BY createdAt DESC")
    fun observeArchive(): Flow<List<ArchivedEntryEntity>>

    @Query("DELETE FROM archived_entries")
    suspend fun clearArchive()

    /**
     * Returns the number of rows removed. The comparison is strict, so a row archived exactly at
     * cutoff stays.
     */
    @Query("DELETE FROM archived_entries WHERE archivedAt < :cutoff")
    suspend fun purgeArchivedBefore(cutoff: Long): Int

    /** Copies rows to the archive and deletes the entries with [ids],
     *  both in chunks. */
    @Transaction
    suspend fun archiveAndDelete(rows: List<ArchivedEntryEntity>, ids: List<Long>) {
        rows.chunked(200).forEach { insertArchived(it) }
        // Each id becomes one bound variable, so chunks of 500 stay under SQLite's default limit
        // of 999 variables per statement.
        ids.chunked(500).forEach { deleteEntries(it) }
    }

    @Query("DELETE FROM entries WHERE id IN (:ids)")
    suspend fun deleteEntries(ids: List<Long>)

    /** Inserts the entries back, then clears the archive. */
    @Transaction
    suspend fun restoreArchive(entries: List<EntryEntity>) {
        // Each entry keeps its own id. If that id already exists, @Insert's default ABORT throws,
        // and the transaction rolls back with the archive intact.
        entries.forEach { insertEntry(it) }
        // This empties the whole archive, including rows that were not in entries.
        clearArchive()
    }
}
