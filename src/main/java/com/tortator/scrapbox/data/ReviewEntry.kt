package com.tortator.scrapbox.data

/** An entry together with the name of its note. */
data class ReviewEntry(
    val id: Long,
    val noteId: Long,
    val noteName: String,
    val text: String,
    val source: String,
    val createdAt: Long,
    val starred: Boolean
)
