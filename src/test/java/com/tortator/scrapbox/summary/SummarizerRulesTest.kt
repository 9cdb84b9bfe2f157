package com.tortator.scrapbox.summary

import com.tortator.scrapbox.AppTest
import com.tortator.scrapbox.ai.AiConfig
import com.tortator.scrapbox.ai.ChatClient
import com.tortator.scrapbox.ai.ChatHttpException
import com.tortator.scrapbox.data.EntryEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SummarizerRulesTest : AppTest() {
    private var module = true
    private var config = AiConfig("http://h/v1", "k", "m")
    private var retention = SummaryRetention.ONE_DAY
    private var reply: () -> String = { "- 摘要" }
    private val sent = mutableListOf<String>()

    private val summarizer by lazy {
        AiSummarizer(app.repository, object : ChatClient {
            override suspend fun complete(config: AiConfig, system: String, user: String): String {
                sent += user
                return reply()
            }
        }, { module }, { config }, { "{{content}}" }, { retention }, { false })
    }

    @Test
    fun branches() = db {
        assertEquals(SummaryResult.Empty, summarizer.summarize(SummaryScope.All))
        val notes = app.repository.notes()
        val inbox = notes[0]
        val tech = notes[1]
        app.repository.insertEntry(EntryEntity(noteId = tech.id, text = "技术条目", source = "share", createdAt = 1))
        app.repository.insertEntry(EntryEntity(noteId = inbox.id, text = "旧摘要", source = "ai_summary_all", createdAt = 2, aiSummary = true))
        assertEquals(SummaryResult.Empty, summarizer.summarize(SummaryScope.Note(inbox.id)))
        assertEquals(SummaryResult.Failed("笔记已不存在"), summarizer.summarize(SummaryScope.Note(999)))

        val all = summarizer.summarize(SummaryScope.All, nowMillis = 1_000) as SummaryResult.Created
        assertEquals(inbox.name, all.noteName)
        assertEquals(EntryEntity(all.entry.id, inbox.id, "- 摘要", "ai_summary_all", 1_000, aiSummary = true, expiresAt = 1_000 + 86_400_000), app.repository.entry(all.entry.id))
        assertTrue(sent.last().startsWith("## 技术"))
        assertFalse(sent.last().contains("旧摘要"))

        retention = SummaryRetention.NEVER
        val one = summarizer.summarize(SummaryScope.Note(tech.id)) as SummaryResult.Created
        assertEquals(tech.id to "ai_summary_note", one.entry.noteId to one.entry.source)
        assertNull(one.entry.expiresAt)

        reply = { throw ChatHttpException(500, "HTTP 500") }
        assertEquals(SummaryResult.Failed("HTTP 500"), summarizer.summarize(SummaryScope.All))
        reply = { "  " }
        assertEquals(SummaryResult.Failed("模型返回为空"), summarizer.summarize(SummaryScope.All))
        config = config.copy(model = "")
        assertEquals(SummaryResult.Disabled, summarizer.summarize(SummaryScope.All))
        config = config.copy(model = "m")
        module = false
        assertEquals(SummaryResult.Disabled, summarizer.summarize(SummaryScope.All))
    }
}
