package com.tortator.scrapbox.data

import android.database.sqlite.SQLiteDatabase
import com.tortator.scrapbox.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationsTest : AppTest() {
    /** Writes a database file as version [version] of the app left it. */
    private fun writeOld(version: Int) {
        closeDatabase()
        val file = app.getDatabasePath("scrapbox.db")
        app.deleteDatabase("scrapbox.db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            if (version == 1) {
                db.execSQL("CREATE TABLE scraps (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, text TEXT NOT NULL, source TEXT NOT NULL, createdAt INTEGER NOT NULL)")
                db.execSQL("INSERT INTO scraps (text, source, createdAt) VALUES ('one', 'share', 1), ('two', 'clipboard', 2)")
            } else {
                (Migrations.CREATE_V2 + DbSeed.seedSql(0)).forEach(db::execSQL)
                listOf(Migrations.SQL_2_3, Migrations.SQL_3_4, Migrations.SQL_4_5).take(version - 2).flatten().forEach(db::execSQL)
                db.execSQL("INSERT INTO notes (name, isDefault, position, createdAt) VALUES ('哲学', 0, 5, 0), ('日常', 0, 6, 0), ('洞察', 0, 7, 0)")
                for (name in listOf("哲学", "日常", "洞察")) {
                    db.execSQL("INSERT INTO entries (noteId, text, source, createdAt) SELECT id, name, 'share', 1 FROM notes WHERE name = '$name'")
                }
            }
            db.version = version
        }
    }

    @Test
    fun everyOldVersionOpensAsVersionSix() = db {
        for (version in 1..5) {
            writeOld(version)
            val repo = NotesRepository(ScrapDatabase.getInstance(app).notesDao())
            assertEquals(listOf("收集箱", "技术", "认知", "投资", "生活"), repo.notes().map { it.name })
            val byNote = repo.allEntries().associate { it.text to (repo.note(it.noteId)!!.name to it.starred) }
            if (version == 1) {
                assertEquals(mapOf("one" to ("收集箱" to false), "two" to ("收集箱" to false)), byNote)
            } else {
                assertEquals(mapOf("哲学" to ("认知" to false), "日常" to ("生活" to false), "洞察" to ("收集箱" to true)), byNote)
            }
        }
    }
}
