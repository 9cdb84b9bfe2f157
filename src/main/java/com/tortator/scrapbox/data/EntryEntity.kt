/*
 * Defines the Room row for a live entry. Because of the cascade, deleting a note deletes its
 * entries, so entries must be moved off a note before its row is removed.
 */
package com.tortator.scrapbox.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

// 笔记本条目：每条属于一个笔记本（notes），外键级联删除；
// 按 (noteId, createdAt) 建索引。
@Entity(
    tableName = "entries",
    foreignKeys = [
        ForeignKey(
            entity = NoteEntity::class,
            parentColumns = ["id"],
            childColumns = ["noteId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("noteId", "createdAt")],
)
/**
 * Room stores the Boolean fields as INTEGER 0/1, matching the NOT NULL DEFAULT 0 columns that the
 * migrations add.
 */
data class EntryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val noteId: Long, // 所属笔记本
    val text: String,
    val source: String, // 取值见 EntrySource
    val createdAt: Long,
    val routeStatus: String? = null,
    // 已导出进 Obsidian 的时间；null=未导出。
    val obsidianAt: Long? = null,
    // aiSummary：AI 总结产生的条目；expiresAt：过期时间。
    val aiSummary: Boolean = false,
    val expiresAt: Long? = null,
    // 收藏标记。
    val starred: Boolean = false,
)
