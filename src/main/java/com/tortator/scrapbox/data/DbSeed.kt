/*
 * Builds the INSERT statements that seed the notes table but does not run them. The default note
 * gets a fixed id and position 0, then the topics follow in list order at positions 1 to 4.
 */
package com.tortator.scrapbox.data

// 数据库种子数据：默认笔记本「收集箱」加四个预设主题笔记本。
// Migrations.sql1to2 也用这份种子。
object DbSeed {
    const val DEFAULT_NOTE_ID = 1L
    const val DEFAULT_NOTE_NAME = "收集箱"

    val DEFAULT_TOPICS = listOf("技术", "认知", "投资", "生活")

    fun seedSql(
        nowMillis: Long,
    ): List<String> {
        val out =
            mutableListOf(
                "INSERT INTO notes (id, name, isDefault, position, createdAt) VALUES (" +
                    "$DEFAULT_NOTE_ID, '${esc(DEFAULT_NOTE_NAME)}', 1, 0, $nowMillis)",
            )
        // 主题笔记本排在收集箱之后，position 从 1 开始
        DEFAULT_TOPICS.forEachIndexed { i, name ->
            out.add(
                "INSERT INTO notes (name, isDefault, position, createdAt) VALUES (" +
                    "'${esc(name)}', 0, ${i + 1}, $nowMillis)",
            )
        }
        return out
    }

    /**
     * Doubles single quotes so that each name is a valid SQL string literal.
     */
    private fun esc(s: String) = s.replace("'", "''")
}
