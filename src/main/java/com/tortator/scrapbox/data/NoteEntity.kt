/*
 * Room row for one note; the unique index on name makes the database reject a second note with the
 * same name.
 */
package com.tortator.scrapbox.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "notes", indices = [Index(value = ["name"], unique = true)])
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val isDefault: Boolean = false,
    /** Sort key for the notes list. */
    val position: Int = 0,
    val createdAt: Long
)
