package com.tortator.scrapbox.data

/** A note plus its entry count and the time of its latest entry. */
data class NoteSummary(
    val id: Long,
    val name: String,
    val isDefault: Boolean,
    val position: Int,
    val entryCount: Int,
    val lastAt: Long?
)
