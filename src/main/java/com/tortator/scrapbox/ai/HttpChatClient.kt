/*
 * Sends one system-plus-user chat turn to the configured endpoint and returns the assistant's
 * text. complete opens the connection, makes cancellation disconnect it, and runs execute on a
 * daemon thread. execute sets the headers, writes the body built by requestBody, checks the status
 * code and hands the response text to parseContent. An exception from any of these steps reaches
 * the coroutine as a failure, but only while the coroutine is still active.
 */
package com.tortator.scrapbox.ai

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * 走网络的 [ChatClient]:POST `<baseUrl>/chat/completions`(由 [AiConfig.endpoint] 归一)、
 * `Authorization: Bearer <apiKey>`、Content-Type application/json,请求体为 OpenAI
 * Chat Completions 格式,返回 `choices[0].message.content`。
 *
 * 纯 `HttpURLConnection` + `org.json`。阻塞的网络读写跑在一条独立守护线程 [thread] 上,
 * 结果 resume 回协程;取消时立即 `disconnect()`。
 * 网络失败、HTTP 非 2xx、解析失败一律抛异常。
 */
class HttpChatClient(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 15_000,
) : ChatClient {

    override suspend fun complete(config: AiConfig, system: String, user: String): String =
        suspendCancellableCoroutine { cont ->
            val conn = URL(config.endpoint()).openConnection() as HttpURLConnection
            // 调用方取消时断开连接,让阻塞中的读写尽快结束
            cont.invokeOnCancellation { runCatching { conn.disconnect() } }
            // 守护线程跑阻塞读写,不阻塞协程线程
            thread(isDaemon = true, name = "scrapbox-ai") {
                // A success always resumes the coroutine. A failure is forwarded only while the
                // coroutine is active, so the error caused when cancellation disconnects the
                // connection is dropped.
                runCatching { execute(conn, config, system, user) }
                    .onSuccess { cont.resume(it) }
                    .onFailure { if (cont.isActive) cont.resumeWithException(it) }
            }
        }

    private fun execute(conn: HttpURLConnection, config: AiConfig, system: String, user: String): String {
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            // The apiKey is trimmed so that whitespace the user typed around it does not end up
            // inside the header value.
            conn.setRequestProperty("Authorization", "Bearer ${config.apiKey.trim()}")

            // The body must be written before responseCode is read, because reading the status
            // code is what completes the request.
            conn.outputStream.use {
                it.write(requestBody(config.model, system, user).toByteArray(Charsets.UTF_8))
            }

            val code = conn.responseCode
            // Only 2xx counts as success. A 401 reply, for example, throws ChatHttpException with
            // code 401 and a message that begins "HTTP 401". If there is no error stream, the
            // message carries only the code.
            if (code !in 200..299) {
                // 只取错误体前 200 字符作为说明
                val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }.orEmpty()
                throw ChatHttpException(code, "HTTP $code ${err.take(200)}")
            }
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return parseContent(text)
        } finally {
            // This runs on success and on failure alike. Cancellation may already have
            // disconnected the connection, and the call is repeated here.
            conn.disconnect()
        }
    }

    companion object {
        /** OpenAI Chat Completions 请求体(非流式)。 */
        fun requestBody(model: String, system: String, user: String): String {
            // The system message goes before the user message, giving exactly two messages in one
            // turn.
            val messages = JSONArray()
                .put(JSONObject().put("role", "system").put("content", system))
                .put(JSONObject().put("role", "user").put("content", user))
            return JSONObject()
                .put("model", model.trim())
                .put("messages", messages)
                .put("stream", false)
                .toString()
        }

        /**
         * 从回应里取 `choices[0].message.content`。没有 choices 或内容为空时抛
         * [IllegalStateException]。
         */
        fun parseContent(body: String): String {
            // A body that is not a JSON object makes the constructor throw, and that exception
            // reaches the caller as well.
            val root = JSONObject(body)
            val choices = root.optJSONArray("choices")
                ?: throw IllegalStateException("响应中没有 choices")
            if (choices.length() == 0) throw IllegalStateException("响应中没有 choices")
            val message = choices.getJSONObject(0).optJSONObject("message")
            // A missing message object or a missing content field yields "", which the blank check
            // on the next line rejects.
            val content = message?.optString("content", "") ?: ""
            if (content.isBlank()) throw IllegalStateException("模型返回为空")
            return content
        }
    }
}
