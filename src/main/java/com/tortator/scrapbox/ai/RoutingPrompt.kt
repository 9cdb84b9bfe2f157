/*
 * Builds the two messages that ask a model to pick one topic name from a list, or reply with NONE.
 * SYSTEM is fixed, and user() lists each topic on a "- " line and then wraps the clipped text
 * between <<< and >>> markers.
 */
package com.tortator.scrapbox.ai

/**
 * 构造“文本内容归类”路由请求的提示词。
 */
object RoutingPrompt {

    /** 模型判定无合适主题时应回复的固定词。*/
    const val NONE = "无"

    /** 拼入提示词的内容上限，超出部分截断并以省略号结尾。*/
    const val MAX_TEXT_CHARS = 4000

    val SYSTEM: String = """
        你是一个文本分类器。根据用户给出的文本内容，从给定的主题列表中选出最匹配的一个主题。
        只输出主题名本身，必须与列表中的写法完全一致；不要输出任何解释、标点或其他文字。
        如果没有任何主题合适，只输出：$NONE
    """.trimIndent()

    fun user(text: String, topics: List<String>): String {
        // A 4001-character text keeps its first 4000 characters plus "…", while a text of exactly
        // 4000 is kept whole.
        val clipped = if (text.length > MAX_TEXT_CHARS) {
            text.take(MAX_TEXT_CHARS) + "…"
        } else {
            text
        }
        return buildString {
            append("主题列表：\n")
            for (t in topics) {
                append("- ").append(t).append('\n')
            }
            append("\n待分类文本：\n<<<\n").append(clipped).append("\n>>>")
        }
    }
}
