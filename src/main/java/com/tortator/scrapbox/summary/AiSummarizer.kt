/*
 * Turns stored entries into one AI-written summary entry. summarize checks the module switch and
 * config first, then collects non-summary entries for the chosen scope, renders them to Markdown
 * and sends them with the system prompt to the chat client under a timeout. The trimmed reply is
 * stored as a new entry flagged as a summary. Each settings lambda is read during the call, so
 * changed settings apply to the next call. Problems come back as SummaryResult values rather than
 * exceptions, except cancellation.
 */
package com.tortator.scrapbox.summary

import com.tortator.scrapbox.ai.AiConfig
import com.tortator.scrapbox.ai.ChatClient
import com.tortator.scrapbox.ai.ChatHttpException
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.ingest.NoteStore
import com.tortator.scrapbox.util.MarkdownExporter
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * AI 总结的端到端编排：取数 → 拼 Markdown → 调模型 → 落库。
 *  - 入口门禁：模块关 / 配置不完整 → [SummaryResult.Disabled]；
 *  - 排除已有摘要条目；空集合 → [SummaryResult.Empty]；
 *  - 结果写入目标笔记，`entry_type ∈ {ai_summary_all, ai_summary_note}` 且标记为 AI 摘要。
 */
class AiSummarizer(
    private val store: NoteStore,
    private val client: ChatClient,
    private val moduleEnabled: () -> Boolean,
    private val config: () -> AiConfig,
    private val prompt: () -> String,
    private val retention: () -> SummaryRetention,
    private val showSeconds: () -> Boolean,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
) {
    /**
     * nowMillis sets both createdAt and the retention expiry, so passing a fixed value makes the
     * stored times predictable.
     */
    suspend fun summarize(scope: SummaryScope, nowMillis: Long = System.currentTimeMillis()): SummaryResult {
        val cfg = config()
        // 开模块 + 配置完整才能调用。
        if (!moduleEnabled() || !cfg.isComplete()) return SummaryResult.Disabled

        val notes = store.allNotes()
        // 待总结的「(笔记名, 条目)」组：排除已有摘要条目。
        val groups: List<Pair<String, List<EntryEntity>>>
        val targetNoteId: Long
        when (scope) {
            SummaryScope.All -> {
                val all = store.everyEntry().filterNot { it.aiSummary }
                val byNote = all.groupBy { it.noteId }
                // Walking notes rather than byNote keeps the order of allNotes and drops entries
                // whose noteId matches no listed note.
                groups = notes.mapNotNull { note -> byNote[note.id]?.takeIf { g -> g.isNotEmpty() }?.let { note.name to it } }
                // A whole-store summary is written to the default note, not to any of the
                // summarized notes.
                targetNoteId = store.defaultNote().id
            }
            is SummaryScope.Note -> {
                val note = notes.firstOrNull { it.id == scope.noteId } ?: return SummaryResult.Failed("笔记已不存在")
                val entries = store.entriesOf(note.id).filterNot { it.aiSummary }
                groups = if (entries.isEmpty()) emptyList() else listOf(note.name to entries)
                targetNoteId = note.id
            }
        }
        // Summary entries were filtered out above, so earlier summaries are not fed back into a
        // new one.
        if (groups.isEmpty()) return SummaryResult.Empty

        val showSec = showSeconds()
        // 单笔记：直接用该笔记的导出；全量：各笔记以 headingLevel = 2 导出后拼接。
        val content = if (scope is SummaryScope.Note) {
            MarkdownExporter.note(groups.single().first, groups.single().second, showSec, zone).trimEnd()
        } else {
            // With two notes, this gives one document with two level-2 sections joined by a
            // newline.
            groups.joinToString("\n") { (name, entries) ->
                MarkdownExporter.note(name, entries, showSec, zone, headingLevel = 2)
            }.trimEnd()
        }

        val reply = try {
            withTimeout(timeoutMillis) {
                client.complete(
                    cfg,
                    SummaryPrompt.SYSTEM,
                    SummaryPrompt.build(prompt(), content),
                )
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so it must be caught first.
            // The message shows whole seconds, so 60_000 ms gives 60.
            return SummaryResult.Failed("请求超时（${timeoutMillis / 1000} 秒）")
        } catch (e: CancellationException) {
            // Rethrowing keeps real coroutine cancellation from being reported as Failed.
            throw e
        } catch (e: ChatHttpException) {
            return SummaryResult.Failed("HTTP ${e.code}")
        } catch (e: Exception) {
            // Long messages are cut to 80 characters; a null message falls back to the exception's
            // class name.
            return SummaryResult.Failed(e.message?.take(80) ?: e.javaClass.simpleName)
        }

        val text = reply.trim()
        if (text.isEmpty()) return SummaryResult.Failed("模型返回为空")

        // The target is looked up again after the request, so a note removed meanwhile yields
        // Failed instead of an insert.
        val target = store.note(targetNoteId) ?: return SummaryResult.Failed("笔记已不存在")
        val type = if (scope is SummaryScope.All) "ai_summary_all" else "ai_summary_note"
        val entry = EntryEntity(
            noteId = target.id,
            text = text,
            source = type,
            createdAt = nowMillis,
            aiSummary = true,
            expiresAt = retention().expiresAt(nowMillis),
        )
        val id = store.insertEntry(entry)
        // The returned entry carries the id assigned by insertEntry.
        return SummaryResult.Created(entry.copy(id = id), target.name)
    }

    companion object {
        const val DEFAULT_TIMEOUT_MILLIS = 60_000L
    }
}
