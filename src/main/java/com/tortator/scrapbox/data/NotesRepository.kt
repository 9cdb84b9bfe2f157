/*
 * Wraps a DAO to serve note topics and their entries, as Flow streams for observing and as
 * one-shot suspend reads and writes, and implements NoteStore for the ingest side. Name checks
 * gate topic creation and renaming. Deleting a topic or restoring an entry falls back to the
 * default note, and defaultNote() throws if that note is absent. Bulk id lists are split into
 * chunks of 500 before they reach the DAO.
 */
package com.tortator.scrapbox.data

import com.tortator.scrapbox.ingest.NoteStore
import kotlinx.coroutines.flow.Flow

/**
 * All persistence goes through dao, and the repository holds no state of its own.
 */
class NotesRepository(private val dao: NotesDao) : NoteStore {

    // ── 读（Flow）──
    fun observeSummaries(): Flow<List<NoteSummary>> = dao.observeSummaries()
    fun observeStarred(): Flow<List<ReviewEntry>> = dao.observeStarred()
    fun observeNotes(): Flow<List<NoteEntity>> = dao.observeNotes()
    fun observeNote(id: Long): Flow<NoteEntity?> = dao.observeNote(id)
    fun observeEntries(noteId: Long): Flow<List<EntryEntity>> = dao.observeEntries(noteId)
    fun observeArchive(): Flow<List<ArchivedEntryEntity>> = dao.observeArchive()

    // ── 读（一次性）──
    suspend fun notes(): List<NoteEntity> = dao.getNotes()
    suspend fun entries(noteId: Long): List<EntryEntity> = dao.getEntries(noteId)
    suspend fun allEntries(): List<EntryEntity> = dao.getAllEntries()
    /**
     * The status string "pending" here and in pendingObsidian is passed to the DAO as it stands.
     */
    suspend fun pendingIds(): List<Long> = dao.idsWithStatus("pending")
    suspend fun search(query: String): List<SearchHit> {
        val q = query.trim()
        // Blank or whitespace-only queries return no hits without any DAO call.
        if (q.isEmpty()) return emptyList()
        // 转义 LIKE 通配符（搜 100% / some_var 才是字面量）
        val like = q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        // Backslashes are escaped first so that the backslashes added for % and _ are not doubled;
        // for example "50%_off" reaches the DAO as "50\%\_off".
        return dao.search(like)
    }

    // ── 用户私有主题 ──
    suspend fun checkName(name: String, exceptId: Long? = null): NameCheck {
        val n = name.trim()
        if (n.isEmpty()) return NameCheck.Empty
        val dup = dao.findNoteByName(n)
        // A match on the record being renamed counts as free: renaming note 3 to its own current
        // name gives Ok, while another note holding that name gives Taken.
        return if (dup == null || (exceptId != null && dup.id == exceptId)) NameCheck.Ok else NameCheck.Taken
    }

    /** 重名 / 空名不落盘，返回校验结果。 */
    suspend fun addTopic(name: String, now: Long = System.currentTimeMillis()): NameCheck {
        val check = checkName(name)
        if (check != NameCheck.Ok) return check
        val trimmed = name.trim()
        // A new topic goes after the current highest position, so a max of 4 gives position 5, and
        // the name is stored trimmed.
        dao.insertNote(NoteEntity(name = trimmed, position = dao.maxPosition() + 1, createdAt = now))
        return NameCheck.Ok
    }

    suspend fun rename(id: Long, name: String): NameCheck {
        val check = checkName(name, exceptId = id)
        if (check != NameCheck.Ok) return check
        dao.renameNote(id, name.trim())
        return NameCheck.Ok
    }

    /** 删私有主题，条目保留并交给默认主题；默认主题本身不删。 */
    suspend fun deleteTopic(id: Long) {
        // Throws if no default note exists, before anything is deleted.
        val def = defaultNote()
        if (id == def.id) return
        dao.deleteTopicNoteKeepingEntries(id, def.id)
    }

    /** 恢复一条条目：主题还在就回原主题，没了回默认，status 原样。 */
    suspend fun restoreEntry(entry: EntryEntity) {
        // Only the note id is rewritten, so an entry whose topic was deleted lands in the default
        // note.
        val target = if (dao.getNote(entry.noteId) != null) entry.noteId else defaultNote().id
        dao.insertEntry(entry.copy(noteId = target))  // 除 noteId 外其余字段（含原 id）保留
    }

    // ── 星标 / 随机抽卡 ──
    suspend fun reviewEntries(limit: Int = 20): List<ReviewEntry> = dao.randomReviewEntries(limit)
    suspend fun setStarred(id: Long, starred: Boolean) { dao.setStarred(id, starred) }

    // ── 按 id 删除 / 恢复条目 ──
    suspend fun deleteEntryById(id: Long) { dao.deleteEntry(id) }
    /**
     * Unlike restoreEntry, the entry is inserted unchanged, even if its noteId no longer exists.
     */
    suspend fun restoreDeletedEntry(entry: EntryEntity): Long = dao.insertEntry(entry)

    // ── 非默认主题 ──
    override suspend fun topicNotes(): List<NoteEntity> = dao.getNotes().filter { !it.isDefault }

    // ── NoteStore 实现 ──
    override suspend fun defaultNote(): NoteEntity = dao.getDefaultNote() ?: error("default note missing")
    override suspend fun allNotes(): List<NoteEntity> = dao.getNotes()
    override suspend fun entriesOf(noteId: Long): List<EntryEntity> = dao.getEntries(noteId)
    override suspend fun everyEntry(): List<EntryEntity> = dao.getAllEntries()
    override suspend fun expiredEntries(nowMillis: Long): List<EntryEntity> = dao.expiredEntries(nowMillis)
    override suspend fun pendingObsidian(): List<EntryEntity> = dao.pendingObsidian("pending")
    // 分批落标记，避免超出 SQLite 单条语句绑定参数上限（SQLITE_MAX_VARIABLE_NUMBER）
    override suspend fun markObsidian(ids: List<Long>, at: Long) = ids.chunked(500).forEach { dao.markObsidian(it, at) }

    // ── 归档：归档并删除 / 读 / 恢复 / 清理 ──
    override suspend fun archiveAndDelete(rows: List<ArchivedEntryEntity>, ids: List<Long>) { dao.archiveAndDelete(rows, ids) }
    override suspend fun archive(): List<ArchivedEntryEntity> = dao.getArchive()
    override suspend fun restoreArchive(entries: List<EntryEntity>) { dao.restoreArchive(entries) }
    override suspend fun purgeArchivedBefore(cutoff: Long): Int = dao.purgeArchivedBefore(cutoff)

    override suspend fun note(id: Long): NoteEntity? = dao.getNote(id)
    override suspend fun entry(id: Long): EntryEntity? = dao.getEntry(id)
    // 同上：IN 查询分批合并
    override suspend fun entriesByIds(ids: List<Long>): List<EntryEntity> =
        ids.chunked(500).flatMap { dao.getEntriesByIds(it) }
    override suspend fun newestInNote(noteId: Long): EntryEntity? = dao.newestInNote(noteId)
    override suspend fun newestOverall(): EntryEntity? = dao.newestOverall()
    override suspend fun insertEntry(entry: EntryEntity): Long = dao.insertEntry(entry)
    override suspend fun moveEntry(id: Long, noteId: Long, status: String) { dao.moveEntry(id, noteId, status) }
    override suspend fun setStatus(id: Long, status: String?) { dao.setStatus(id, status) }
    override suspend fun deleteEntry(id: Long) { dao.deleteEntry(id) }
}
