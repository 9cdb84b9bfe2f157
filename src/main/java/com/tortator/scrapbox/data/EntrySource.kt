package com.tortator.scrapbox.data

// 条目来源常量（entries.source 列的取值）：
// - SHARE：分享进来的内容
// - CLIPBOARD：剪贴板
object EntrySource {
    /**
     * These strings are stored in rows; renaming one leaves existing rows unmatched.
     */
    const val SHARE = "share"
    const val CLIPBOARD = "clipboard"
    // AI 总结产生的条目：all=全局；note=单个笔记本。
    const val AI_SUMMARY_ALL = "ai_summary_all"
    const val AI_SUMMARY_NOTE = "ai_summary_note"
}
