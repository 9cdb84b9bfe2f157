/*
 * Carries the database schema from version 1 to 6. Each step is an ordered list of SQL strings,
 * run one by one with execSQL inside a Room Migration keyed by its start and end version. Taken
 * together, the lists must leave tables that match the current entity classes column for column.
 * Steps that insert notes take the timestamp as a parameter, and their Migration reads the wall
 * clock.
 */
package com.tortator.scrapbox.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Room 迁移定义。
// 1→2：建 v2 表结构并写入 DbSeed 的笔记本；旧 scraps 数据全部归入默认笔记本「收集箱」（id=1），
// 然后删除 scraps。
// sql1to2 / sql5to6 只返回 SQL 列表，由对应 Migration 的 migrate() 逐条执行。
// 2→3：entries、archived_entries 各加 obsidianAt 列。
// 3→4：entries、archived_entries 各加 aiSummary / expiresAt 两列。
// 4→5：entries 加 starred 列（默认 0）。
// 5→6：「哲学」「宗教」并入「认知」，「日常」并入「生活」，补建「投资」；「洞察」的条目加星标
// 移入收集箱后删除该笔记本；最后重排 position。改名与插入前先用 NOT EXISTS 判断目标名是否已存在
// （notes.name 有唯一索引）。
object Migrations {
    /**
     * Hand-written version 2 schema using Room's index naming (index_<table>_<columns>). It lacks
     * every column added by later steps. The unique index on notes.name is why the 5→6 step guards
     * its renames and inserts.
     */
    val CREATE_V2 =
        listOf(
            "CREATE TABLE IF NOT EXISTS `notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`name` TEXT NOT NULL, `isDefault` INTEGER NOT NULL, `position` INTEGER NOT NULL, " +
                "`createdAt` INTEGER NOT NULL)",
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_notes_name` ON `notes` (`name`)",
            "CREATE TABLE IF NOT EXISTS `entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`noteId` INTEGER NOT NULL, `text` TEXT NOT NULL, `source` TEXT NOT NULL, " +
                "`createdAt` INTEGER NOT NULL, " +
                "`routeStatus` TEXT, " +
                "FOREIGN KEY(`noteId`) REFERENCES `notes`(`id`) ON UPDATE NO ACTION " +
                "ON DELETE CASCADE )",
            "CREATE INDEX IF NOT EXISTS `index_entries_noteId_createdAt` " +
                "ON `entries` (`noteId`, `createdAt`)",
            "CREATE TABLE IF NOT EXISTS `archived_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`originalNoteId` INTEGER NOT NULL, `noteName` TEXT NOT NULL, `text` TEXT NOT NULL, " +
                "`source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `archivedAt` INTEGER NOT NULL)",
            "CREATE INDEX IF NOT EXISTS `index_archived_entries_archivedAt` " +
                "ON `archived_entries` (`archivedAt`)",
        )

    /**
     * The order matters: tables first, then the seed, so that note 1 exists before each old scrap
     * is copied into it with its id unchanged. Only after that is scraps dropped. routeStatus is
     * NULL for all copied rows.
     */
    fun sql1to2(nowMillis: Long): List<String> =
        CREATE_V2 +
            DbSeed.seedSql(nowMillis) +
            listOf(
                "INSERT INTO entries (id, noteId, text, source, createdAt, routeStatus) " +
                    "SELECT id, ${DbSeed.DEFAULT_NOTE_ID}, text, source, createdAt, NULL FROM scraps",
                "DROP TABLE scraps",
            )

    /**
     * These are nullable columns without a default, so existing rows read as null, meaning not yet
     * exported.
     */
    val SQL_2_3 =
        listOf(
            "ALTER TABLE `entries` ADD COLUMN `obsidianAt` INTEGER",
            "ALTER TABLE `archived_entries` ADD COLUMN `obsidianAt` INTEGER",
        )

    val MIGRATION_2_3 =
        object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                SQL_2_3.forEach { db.execSQL(it) }
            }
        }

    /**
     * SQLite rejects adding a NOT NULL column without a default, so aiSummary gets DEFAULT 0.
     * Existing rows become false, with expiresAt null.
     */
    val SQL_3_4 =
        listOf(
            "ALTER TABLE `entries` ADD COLUMN `aiSummary` INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE `entries` ADD COLUMN `expiresAt` INTEGER",
            "ALTER TABLE `archived_entries` ADD COLUMN `aiSummary` INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE `archived_entries` ADD COLUMN `expiresAt` INTEGER",
        )

    val MIGRATION_3_4 =
        object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                SQL_3_4.forEach { db.execSQL(it) }
            }
        }

    /**
     * Every existing entry starts unstarred. archived_entries gets no starred column, which
     * matches its entity.
     */
    val SQL_4_5 =
        listOf(
            "ALTER TABLE `entries` ADD COLUMN `starred` INTEGER NOT NULL DEFAULT 0",
        )

    val MIGRATION_4_5 =
        object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                SQL_4_5.forEach { db.execSQL(it) }
            }
        }

    /**
     * Each merge runs rename, insert-if-missing, move, then delete. With 哲学 present and 认知 absent,
     * the rename turns 哲学 into 认知 with its id and entries, so the later move and delete find
     * nothing. With both present, the rename is skipped, entries move to 认知's id, and 哲学 is
     * deleted. With neither present, the insert creates 认知 so 宗教 has a target. Entries are
     * repointed before their note is deleted, so the cascade removes none. Positions are set by
     * name only, so other notes keep theirs.
     */
    fun sql5to6(nowMillis: Long): List<String> =
        listOf(
            // 「哲学」「宗教」并入「认知」。
            "UPDATE notes SET name = '认知' WHERE name = '哲学' AND NOT EXISTS " +
                "(SELECT 1 FROM notes WHERE name = '认知')",
            "INSERT INTO notes (name, isDefault, position, createdAt) " +
                "SELECT '认知', 0, 2, $nowMillis WHERE NOT EXISTS " +
                "(SELECT 1 FROM notes WHERE name = '认知')",
            "UPDATE entries SET noteId = (SELECT id FROM notes WHERE name = '认知') " +
                "WHERE noteId IN (SELECT id FROM notes WHERE name = '哲学')",
            "DELETE FROM notes WHERE name = '哲学'",
            "UPDATE entries SET noteId = (SELECT id FROM notes WHERE name = '认知') " +
                "WHERE noteId IN (SELECT id FROM notes WHERE name = '宗教')",
            "DELETE FROM notes WHERE name = '宗教'",
            // 「日常」并入「生活」。
            "UPDATE notes SET name = '生活' WHERE name = '日常' AND NOT EXISTS " +
                "(SELECT 1 FROM notes WHERE name = '生活')",
            "INSERT INTO notes (name, isDefault, position, createdAt) " +
                "SELECT '生活', 0, 4, $nowMillis WHERE NOT EXISTS " +
                "(SELECT 1 FROM notes WHERE name = '生活')",
            "UPDATE entries SET noteId = (SELECT id FROM notes WHERE name = '生活') " +
                "WHERE noteId IN (SELECT id FROM notes WHERE name = '日常')",
            "DELETE FROM notes WHERE name = '日常'",
            // 补建「投资」；「洞察」的条目加星标移入收集箱，再删除该笔记本。
            "INSERT INTO notes (name, isDefault, position, createdAt) " +
                "SELECT '投资', 0, 3, $nowMillis WHERE NOT EXISTS " +
                "(SELECT 1 FROM notes WHERE name = '投资')",
            "UPDATE entries SET starred = 1, noteId = ${DbSeed.DEFAULT_NOTE_ID} " +
                "WHERE noteId IN (SELECT id FROM notes WHERE name = '洞察')",
            "DELETE FROM notes WHERE name = '洞察'",
            // 定序：收集箱 0 / 技术 1 / 认知 2 / 投资 3 / 生活 4。
            "UPDATE notes SET position = 1 WHERE name = '技术'",
            "UPDATE notes SET position = 2 WHERE name = '认知'",
            "UPDATE notes SET position = 3 WHERE name = '投资'",
            "UPDATE notes SET position = 4 WHERE name = '生活'",
        )

    /**
     * Reads the clock once, so every note inserted by this step shares one createdAt.
     */
    val MIGRATION_5_6 =
        object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                sql5to6(System.currentTimeMillis()).forEach { db.execSQL(it) }
            }
        }

    /**
     * It is declared last, but Room applies migrations by version rather than by declaration
     * order.
     */
    val MIGRATION_1_2 =
        object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                sql1to2(System.currentTimeMillis()).forEach { db.execSQL(it) }
            }
        }
}
