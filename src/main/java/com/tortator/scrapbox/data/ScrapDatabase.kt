/*
 * Builds one shared Room database over notes, entries and archived entries at schema version 6. It
 * registers migrations for each step from 1 up to 6, plus a callback that runs seed SQL when the
 * database file is first created. Callers reach it only through getInstance.
 */
package com.tortator.scrapbox.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [NoteEntity::class, EntryEntity::class, ArchivedEntryEntity::class], version = 6)
abstract class ScrapDatabase : RoomDatabase() {
    abstract fun notesDao(): NotesDao

    companion object {
        @Volatile private var instance: ScrapDatabase? = null

        /**
         * The volatile field is checked once without locking and again inside synchronized, so
         * racing first callers still build just one database. Using applicationContext keeps the
         * instance from holding onto a shorter-lived context.
         */
        fun getInstance(context: Context): ScrapDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ScrapDatabase::class.java,
                    "scrapbox.db",
                ).addMigrations(
                    Migrations.MIGRATION_1_2,
                    Migrations.MIGRATION_2_3,
                    Migrations.MIGRATION_3_4,
                    Migrations.MIGRATION_4_5,
                    Migrations.MIGRATION_5_6,
                )
                    // 시드는 onCreate 에서만 실행 — 마이그레이션 경로에서는 돌지 않음.
                    .addCallback(SEED_CALLBACK)
                    .build().also { instance = it }
            }

        // SQL 생산은 DbSeed 가 담당 — 여기엔 해당 SQL 을 실행하는 루프만 둔다.
        val SEED_CALLBACK = object : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // The seed statements get the current time and run one by one in list order.
                DbSeed.seedSql(System.currentTimeMillis()).forEach { db.execSQL(it) }
            }
        }
    }
}
