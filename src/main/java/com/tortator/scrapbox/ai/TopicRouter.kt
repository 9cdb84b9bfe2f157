/*
 * Routes a piece of text to one of the given topic names by sending a routing prompt through the
 * chat client under a timeout, then turning the parsed reply into a Classification. Settings are
 * read fresh on every call, and cancellation is the only thing that escapes as an exception.
 */
package com.tortator.scrapbox.ai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * 判定一条文字该归入哪篇主题笔记。
 *
 * 流程：提示词 + 聊天补全 + 解析，外加一个墙钟超时。
 * 只返回判定结果 [Classification]，不做任何持久化。
 */
class TopicRouter(
    private val client: ChatClient,
    private val config: () -> AiConfig,
    private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
) {
    /**
     * 判定 [text] 该不该、以及进哪个 [topics]。除取消外不抛出，出错时返回 [Classification.Failed]。
     *
     * [topics] 为空时不调用模型，直接返回 [Classification.Failed]。
     */
    suspend fun classify(text: String, topics: List<String>): Classification {
        if (topics.isEmpty()) return Classification.Failed("没有主题笔记")

        // config is a function called on each classify, so edited settings apply to the next
        // request without rebuilding the router.
        val current = config()
        if (!current.isComplete()) return Classification.Failed("未填写 API 地址、密钥或模型")

        val reply = try {
            // withTimeout raises TimeoutCancellationException, a subclass of
            // CancellationException, so its catch must precede the cancellation rethrow or
            // timeouts would propagate instead of failing.
            withTimeout(timeoutMillis) {
                client.complete(
                    current,
                    RoutingPrompt.SYSTEM,
                    RoutingPrompt.user(text, topics),
                )
            }
        } catch (_: TimeoutCancellationException) {
            // Integer division: 15_000 shows 15 seconds, 1_500 shows 1.
            return Classification.Failed("请求超时（${timeoutMillis / 1000} 秒）")
        } catch (cancelled: CancellationException) {
            // 取消不是失败，不能被下面的兜底吞掉，照原样抛出。
            throw cancelled
        } catch (error: ChatHttpException) {
            // HTTP 错误只报状态码。
            return Classification.Failed("HTTP ${error.code}")
        } catch (error: Exception) {
            // Falls back to the class name when the message is null, and caps long messages at 80
            // characters.
            val message = error.message?.take(80) ?: error.javaClass.simpleName
            return Classification.Failed(message)
        }

        return when (val parsed = TopicParser.parse(reply, topics)) {
            is ParsedTopic.Topic -> Classification.Matched(parsed.name)
            ParsedTopic.NoTopic -> Classification.NoTopic
            // Only the first 30 characters of the reply are quoted, to keep the message short.
            ParsedTopic.Unrecognized ->
                Classification.Failed("模型返回不在主题列表中：${reply.take(30)}")
        }
    }

    companion object {
        /** 单次判定的默认墙钟上限（毫秒）。 */
        const val DEFAULT_TIMEOUT_MILLIS = 15_000L
    }
}
