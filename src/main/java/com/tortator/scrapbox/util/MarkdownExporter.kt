/*
 * Turns notes and their entries into Markdown text. all writes a heading with the export time and
 * calls note at heading level 2 for each note. note writes its own heading, sorts entries by ORDER
 * and renders each one through entryBlock, whose heading is one level deeper. All timestamps come
 * from TimeFormat.format. exportable is a separate filter and is not called here.
 */
package com.tortator.scrapbox.util

import com.tortator.scrapbox.data.EntryEntity
import java.time.ZoneId

object MarkdownExporter {

    /** 条目的稳定排序：createdAt 升序，同时间戳时按 id 升序。 */
    val ORDER = compareBy<EntryEntity> { it.createdAt }.thenBy { it.id }

    /**
     * 单个笔记的 markdown，条目按 ORDER 排序后输出。
     * headingLevel 决定标题层级：1=顶层，2=嵌套在 all 导出的标题下。
     */
    fun note(
        name: String,
        entries: List<EntryEntity>,
        showSeconds: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
        headingLevel: Int = 1
    ): String = buildString {
        append("#".repeat(headingLevel)).append(' ').append(name).append("\n\n")
        // sortedWith returns a new list, so the caller's order is unchanged; at level 2, entries
        // get "###" headings.
        entries.sortedWith(ORDER).forEach { e ->
            append(entryBlock(e, showSeconds, zone, headingLevel)).append("\n\n")
        }
    }.trimEnd() + "\n"

    /** 可导出的内容：剔除 AI 总结（aiSummary=true）。 */
    fun exportable(entries: List<EntryEntity>): List<EntryEntity> =
        entries.filterNot { it.aiSummary }

    /** 单个条目的 markdown 块：标题比笔记标题低一级，内容为时间戳加正文。 */
    fun entryBlock(e: EntryEntity, showSeconds: Boolean, zone: ZoneId = ZoneId.systemDefault(), headingLevel: Int = 1): String =
        "${"#".repeat(headingLevel)}# ${TimeFormat.format(e.createdAt, showSeconds, zone)}\n\n${e.text}"

    /**
     * “全部导出”：顶部带导出时间，各笔记以二级标题分隔。
     */
    fun all(
        notes: List<Pair<String, List<EntryEntity>>>,
        nowMillis: Long,
        showSeconds: Boolean,
        zone: ZoneId = ZoneId.systemDefault()
    ): String = buildString {
        append("# ScrapBox 导出 ${TimeFormat.format(nowMillis, false, zone)}\n\n")
        notes.forEach { (name, entries) ->
            append(note(name, entries, showSeconds, zone, headingLevel = 2)).append('\n')
        }
    }.trimEnd() + "\n"
}
