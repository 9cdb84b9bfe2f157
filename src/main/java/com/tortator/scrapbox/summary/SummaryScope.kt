package com.tortator.scrapbox.summary

/** 想总结哪一范围。 */
sealed interface SummaryScope {
    /** 全部收藏。 */
    data object All : SummaryScope

    /** 仅某一个便签。 */
    data class Note(val noteId: Long) : SummaryScope
}
