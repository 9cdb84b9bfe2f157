/*
 * Maps a model reply to a ParsedTopic and returns Topic only with a name taken from the given
 * list. parse() first drops think blocks. It then tries the first non-empty line: a bare exact
 * match, then the clean() result against NONE_WORDS, then exact and case-insensitive matches.
 * Last, it scans the whole cleaned reply for topic mentions.
 */
package com.tortator.scrapbox.ai

/**
 * 从模型的自由文本回应中解析出有且仅有一个主题。
 *
 * 只接受与 [topics] 中某个主题名完全一致的结果——杜绝捏造或相近主题。
 * 先做确定性清理，再在解释文字中进行保守的子串匹配。
 */
object TopicParser {

    // 首尾需剥离的包裹字符，以及末尾需剥离的标点
    private const val WRAP_CHARS = "\"'`「」『』“”‘’《》【】[]()（）<>〈〉*#_~ \t"
    private const val TRAIL_PUNCT = "。.，,！!？?；;：:、…"

    // 开头常见的元前缀：“主题：”、“分类：”、“答案为”、“topic:” …
    private val PREFIX = Regex(
        """^(主题|分类|类别|答案|回答|结果|输出|topic|category|answer|result)\s*[:：是为]?\s*""",
        RegexOption.IGNORE_CASE
    )

    // 表示“没有合适主题”的词，命中时返回 [ParsedTopic.NoTopic]。
    private val NONE_WORDS = setOf(
        "无", "没有", "无匹配", "无合适主题", "none", "null", "n/a", "na"
    )

    // 推理模型输出的 <think> 思考块，解析前移除
    private val THINK = Regex("<think>[\\s\\S]*?</think>", RegexOption.IGNORE_CASE)

    fun parse(reply: String?, topics: List<String>): ParsedTopic {
        if (reply.isNullOrBlank() || topics.isEmpty()) return ParsedTopic.Unrecognized

        // 去掉思考块。
        val noThink = THINK.replace(reply, "")

        // 取第一个非空行；先尝试仅剥离包裹字符与末尾标点后的精确匹配。
        val first = noThink.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
            ?: return ParsedTopic.Unrecognized
        // “财经”。 loses the leading quote, then the 。, then the closing quote, leaving 财经.
        val bare = first.trim { ch -> ch in WRAP_CHARS }
            .trimEnd { ch -> ch in TRAIL_PUNCT }
            .trim { ch -> ch in WRAP_CHARS }
        // This check runs before clean(), so a topic such as "结果" is not removed by PREFIX.
        topics.firstOrNull { it == bare }?.let { return ParsedTopic.Topic(it) }

        val cleaned = clean(first)
        // The none-word check comes after the exact matches, so a topic literally named "无" still
        // returns Topic.
        if (cleaned.lowercase() in NONE_WORDS) return ParsedTopic.NoTopic
        topics.firstOrNull { it == cleaned }?.let { return ParsedTopic.Topic(it) }
        topics.firstOrNull { it.equals(cleaned, true) }?.let { return ParsedTopic.Topic(it) }

        // 解释风格的回应：整段文本中恰好提及一个主题时才接受。
        // 若某个命中主题是另一个命中主题的子串，只保留较长者。
        val whole = clean(noThink)
        val matches = topics.filter { whole.contains(it, true) }
        // If 体育 and 体育新闻 both appear, 体育 is dropped, leaving one hit; two unrelated hits give
        // Unrecognized.
        val longest = matches.filter { m -> matches.none { o -> o != m && o.contains(m, true) } }
        return if (longest.size == 1) ParsedTopic.Topic(longest.single()) else ParsedTopic.Unrecognized
    }

    /** 剥离引号/标点和元前缀，得到候选主题名。*/
    internal fun clean(s: String): String {
        var t = s.trim()
        // A nested reply like "答案：主题：财经" needs two passes to reach 财经.
        repeat(3) { // 处理嵌套的前缀/引号
            t = t.trim { it in WRAP_CHARS }
                .replace(PREFIX, "")
                .trimEnd { it in TRAIL_PUNCT }
                .trim { it in WRAP_CHARS }
        }
        return t.trim()
    }
}
