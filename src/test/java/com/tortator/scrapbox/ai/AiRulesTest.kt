package com.tortator.scrapbox.ai

import com.tortator.scrapbox.summary.SummaryPrompt
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: the coroutine timeout touches android.os.Build, which only the sandbox provides.
@RunWith(RobolectricTestRunner::class)
class AiRulesTest {
    private val topics = listOf("技术", "投资", "AI", "AI news")

    @Test
    fun topicParserAcceptsOnlyOneRealTopic() {
        assertEquals(ParsedTopic.Topic("投资"), TopicParser.parse("<think>技术？</think>\n**主题：「投资」**", topics))
        assertEquals(ParsedTopic.NoTopic, TopicParser.parse("无。", topics))
        assertEquals(ParsedTopic.Topic("投资"), TopicParser.parse("我认为这段文字属于投资类", topics))
        assertEquals(ParsedTopic.Topic("AI news"), TopicParser.parse("It is about ai news, I think", topics))
        assertEquals(ParsedTopic.Unrecognized, TopicParser.parse("技术和投资都有", topics))
        assertEquals(ParsedTopic.Unrecognized, TopicParser.parse("生活", topics))
        assertEquals(ParsedTopic.Unrecognized, TopicParser.parse(" ", topics))
        assertEquals(ParsedTopic.Unrecognized, TopicParser.parse("技术", emptyList()))
    }

    private fun router(config: AiConfig = AiConfig("http://h/v1", "k", "m"), reply: suspend () -> String) =
        TopicRouter(object : ChatClient {
            override suspend fun complete(config: AiConfig, system: String, user: String) = reply()
        }, { config }, timeoutMillis = 200)

    @Test
    fun topicRouterTurnsEveryFailureIntoFailed() = runBlocking {
        val ok = router { "技术" }
        assertEquals(Classification.Matched("技术"), ok.classify("text", topics))
        assertEquals(Classification.NoTopic, router { "none" }.classify("text", topics))
        assertEquals(Classification.Failed("没有主题笔记"), ok.classify("text", emptyList()))
        assertEquals(
            Classification.Failed("未填写 API 地址、密钥或模型"),
            router(AiConfig("http://h", " ", "m")) { "技术" }.classify("text", topics),
        )
        assertEquals(Classification.Failed("HTTP 401"), router { throw ChatHttpException(401, "HTTP 401 bad key") }.classify("t", topics))
        assertEquals(Classification.Failed("请求超时（0 秒）"), router { delay(5_000); "技术" }.classify("t", topics))
        assertEquals(Classification.Failed("boom"), router { error("boom") }.classify("t", topics))
        assertEquals(Classification.Failed("模型返回不在主题列表中：生活"), router { "生活" }.classify("t", topics))
    }

    @Test
    fun endpointIsNormalisedOnce() {
        assertEquals("https://x.test/v1/chat/completions", AiConfig(" https://x.test/v1/ ", "k", "m").endpoint())
        assertEquals("https://x.test/v1/chat/completions", AiConfig("https://x.test/v1/chat/completions/", "k", "m").endpoint())
    }

    @Test
    fun summaryPromptPutsTheContentInPlace() {
        assertEquals("A \$1 B \$1", SummaryPrompt.build("A {{ content }} B {{content}}", "\$1"))
        assertEquals("总结：\n\nX", SummaryPrompt.build("总结：  ", "X"))
        assertEquals(SummaryPrompt.DEFAULT.replace(SummaryPrompt.PLACEHOLDER, "X"), SummaryPrompt.build(" ", "X"))
    }
}
