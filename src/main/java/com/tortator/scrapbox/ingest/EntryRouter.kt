/*
 * Routes one pending entry into a topic note chosen by the classifier from the current topic
 * names. A match moves it with status "ai", or deletes it if that note's newest entry has
 * identical text. No topic clears its status, and failure marks it "failed" but keeps it.
 */
package com.tortator.scrapbox.ingest

import com.tortator.scrapbox.ai.Classification
import com.tortator.scrapbox.ai.TopicRouter

/** 一则条目的分类路由。结果直接返回给调用方。 */
class EntryRouter(
    private val store: NoteStore,
    private val router: TopicRouter,
) {

    suspend fun route(entryId: Long): RouteOutcome {
        // Entries that are missing or not "pending" return Skipped with no writes.
        val entry = store.entry(entryId) ?: return RouteOutcome.Skipped
        if (entry.routeStatus != "pending") return RouteOutcome.Skipped
        val def = store.defaultNote()
        val topics = store.topicNotes()
        val result = router.classify(entry.text, topics.map { it.name })

        // 异步期间条目可能被删/编辑;以最新为准,状态变了就放弃这次结果
        val cur = store.entry(entryId)
        if (cur == null || cur.routeStatus != "pending") return RouteOutcome.Skipped

        return when (result) {
            is Classification.Matched -> {
                // A returned name not in the topic list read before classify marks the entry
                // failed.
                val note = topics.firstOrNull { it.name == result.topic }
                    ?: return fail(entryId, def.name, "主题笔记已不存在")
                val newest = store.newestInNote(note.id)
                // The duplicate check uses the re-read text and compares only against the note's
                // newest entry.
                if (newest != null && newest.text == cur.text) {
                    store.deleteEntry(entryId)
                    RouteOutcome.Duplicate(note.name)
                } else {
                    store.moveEntry(entryId, note.id, "ai")
                    RouteOutcome.Routed(note.name)
                }
            }
            Classification.NoTopic -> {
                store.setStatus(entryId, null)
                RouteOutcome.NoTopic(def.name)
            }
            is Classification.Failed -> fail(entryId, def.name, result.reason)
        }
    }

    /** 标失败态并返回 Failed,条目本身保留。 */
    private suspend fun fail(entryId: Long, defName: String, reason: String): RouteOutcome {
        store.setStatus(entryId, "failed")
        return RouteOutcome.Failed(defName, reason)
    }
}
