/*
 * Possible outcomes of one summary run; Created and Failed carry data, while Empty and Disabled
 * are data-less singletons.
 */
package com.tortator.scrapbox.summary

import com.tortator.scrapbox.data.EntryEntity

/** 一次总结的结果。 */
sealed interface SummaryResult {
    /** 已生成并存为 [entry]，[noteName] 为所在便签的名称。 */
    data class Created(val entry: EntryEntity, val noteName: String) : SummaryResult

    data object Empty : SummaryResult
    data object Disabled : SummaryResult
    data class Failed(val reason: String) : SummaryResult
}
