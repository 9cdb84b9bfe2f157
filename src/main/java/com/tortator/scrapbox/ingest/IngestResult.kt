/*
 * Ingest outcome: skipped as empty or duplicate, or inserted with id, note name and routing flag.
 */
package com.tortator.scrapbox.ingest

/** 摄入一条笔记的结果。 */
sealed class IngestResult {
    data object SkippedEmpty : IngestResult()
    data object SkippedDuplicate : IngestResult()
    data class Inserted(val id: Long, val noteName: String, val routingPending: Boolean) : IngestResult()
}
