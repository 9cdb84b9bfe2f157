/*
 * Stand-in for an OpenAI-style chat server, for tests only: `POST <base>/chat/completions` on 127.0.0.1 (a free
 * port). It checks `Authorization: Bearer <key>` (401 with a body otherwise) and computes its reply from the
 * request: for a routing prompt, the first listed topic that the text between <<< and >>> contains, else 无; for
 * anything else, a Markdown list of the first line of each entry in the content.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class ChatServerStub(private val key: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Requests served so far, the last one last. */
    val requests = mutableListOf<String>()

    /** What to give the app's base URL setting. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        synchronized(requests) { requests += body }
        when {
            ex.requestMethod != "POST" || !ex.requestURI.path.endsWith("/chat/completions") ->
                send(ex, 404, JSONObject().put("error", "not found").toString())
            ex.requestHeaders.getFirst("Authorization") != "Bearer $key" ->
                send(ex, 401, JSONObject().put("error", JSONObject().put("message", "invalid api key")).toString())
            else -> {
                val messages = JSONObject(body).getJSONArray("messages")
                val user = messages.getJSONObject(messages.length() - 1).getString("content")
                val message = JSONObject().put("role", "assistant").put("content", reply(user))
                send(ex, 200, JSONObject().put("choices", JSONArray().put(JSONObject().put("message", message))).toString())
            }
        }
    }

    private fun reply(user: String): String {
        val open = user.indexOf("<<<")
        val close = user.lastIndexOf(">>>")
        if (open >= 0 && close > open) {
            val text = user.substring(open + 3, close)
            val topics = user.substring(0, open).lines().filter { it.startsWith("- ") }.map { it.removePrefix("- ").trim() }
            return topics.firstOrNull { text.contains(it) } ?: "无"
        }
        // An entry is a time heading ("## 2026-01-02 10:00") followed by its text.
        val lines = user.lines()
        val firstLines = lines.indices
            .filter { lines[it].matches(Regex("""^#+ \d{4}-\d{2}-\d{2} \d{2}:\d{2}(:\d{2})?$""")) }
            .mapNotNull { i -> lines.drop(i + 1).firstOrNull { it.isNotBlank() }?.trim() }
        return firstLines.joinToString("\n") { "- $it" }
    }

    private fun send(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
