/*
 * Each call returns a new queue: next moves the head card onto the end of history and prev moves
 * the last history card back to the front, so prev undoes a next that kept its card. loaded stays
 * at the entry count the constructor set.
 */
package com.tortator.scrapbox.ui

import com.tortator.scrapbox.data.ReviewEntry

/**
 * 一轮复习的不可变队列：current 为当前卡片，remaining 含当前卡片，loaded 为本轮载入数，
 * history 为已看过的卡片（供 prev 回退）。
 */
internal class ReviewQueue private constructor(
    private val upcoming: List<ReviewEntry>,
    val history: List<ReviewEntry>,
    val loaded: Int,
) {
    constructor(entries: List<ReviewEntry>) : this(entries, emptyList(), entries.size)

    val current: ReviewEntry? get() = upcoming.firstOrNull()
    val remaining: Int get() = upcoming.size

    /** Moves past the current card, recording it (as [updated] if given) unless it was deleted. */
    fun next(updated: ReviewEntry? = null, keepCurrent: Boolean = true): ReviewQueue {
        val card = current ?: return this
        // With keepCurrent false the card skips history, so prev can never bring it back.
        val seen = if (keepCurrent) history + (updated ?: card) else history
        return ReviewQueue(upcoming.drop(1), seen, loaded)
    }

    /** Brings back the last seen card; without history nothing changes. */
    fun prev(): ReviewQueue {
        val last = history.lastOrNull() ?: return this
        return ReviewQueue(listOf(last) + upcoming, history.dropLast(1), loaded)
    }
}
