/*
 * Builds the prompt text sent to the model: build uses DEFAULT when the template is blank, then
 * either fills each content placeholder with the content or appends the content after a blank
 * line.
 */
package com.tortator.scrapbox.summary

/**
 * 传给模型的提示词与系统指令。
 *
 * 默认提示词要求模型用 Markdown 列表（先概括，再按主题缩进分组）给出摘要；
 * 自定义提示词里可放入 [PLACEHOLDER]（`{{content}}`），运行时替换成待总结内容。
 */
object SummaryPrompt {
    const val SYSTEM = "你是 ScrapBox 的笔记总结助手。只根据用户提供的内容作答，不要编造内容。"

    const val PLACEHOLDER = "{{content}}"

    /** 占位写法 `{{ content }}` 的正则，允许花括号内有空白；[PLACEHOLDER] 是紧凑写法。 */
    private val PLACEHOLDER_RE = Regex("""\{\{\s*content\s*\}\}""")

    /**
     * 把 [content] 填入 [template]：模板里有占位符就替换；没有就去掉末尾空白后空一行追加到末尾。
     * [template] 留空时按内置提示词处理（[DEFAULT] 已含占位符）。
     */
    fun build(template: String, content: String): String {
        val t = template.ifBlank { DEFAULT }
        return if (PLACEHOLDER_RE.containsMatchIn(t)) {
            // The lambda form inserts content literally, so a $ or backslash in user text is not
            // read as a group reference, and every match is replaced.
            t.replace(PLACEHOLDER_RE) { content }
        } else {
            t.trimEnd() + "\n\n" + content
        }
    }

    val DEFAULT = """
        请用简体中文总结下面这些收藏摘录，帮助我快速回顾。用简洁的 Markdown 列表输出：
        - 第一行用一两句话概括整体内容；
        - 再按主题分组，每个主题用一个加粗的列表项作标题，下面用缩进的子列表列出要点，每条一行，尽量简短；
        - 如有待办事项或值得进一步阅读的内容，单独列在最后；
        - 不要使用表格、图片或 HTML，不要输出多余的开场白。
        只根据给出的内容总结，不要补充外部信息。

        $PLACEHOLDER
    """.trimIndent()
}
