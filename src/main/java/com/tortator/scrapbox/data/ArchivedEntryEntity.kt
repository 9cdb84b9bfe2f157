/*
 * Defines the Room row for archived entries, which keeps the note's id and name as plain values
 * rather than a foreign key, along with a retention span.
 */
package com.tortator.scrapbox.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// 归档条目（archived_entries 表）：保留原笔记本 id 与名称；按 archivedAt 建索引。
@Entity(tableName = "archived_entries", indices = [Index("archivedAt")])
data class ArchivedEntryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val originalNoteId: Long, // 原笔记本 id
    val noteName: String, // 原笔记本名
    val text: String,
    val source: String,
    val createdAt: Long,
    val archivedAt: Long,
    val obsidianAt: Long? = null,
    val aiSummary: Boolean = false,
    val expiresAt: Long? = null,
)

/**
 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 milliseconds.
 */
const val ARCHIVE_RETENTION_MILLIS: Long = 7L * 24 * 60 * 60 * 1000 // 归档条目保留 7 天
