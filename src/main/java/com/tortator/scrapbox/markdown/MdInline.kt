/*
 * Inline nodes: Bold, Italic and Strike wrap child lists so styles can nest, for example Bold
 * around Italic, while Text, Code and Link are leaves holding plain strings.
 */
package com.tortator.scrapbox.markdown

/** An inline run of Markdown text. */
sealed class MdInline {
    data class Text(val text: String) : MdInline()
    data class Bold(val children: List<MdInline>) : MdInline()
    data class Italic(val children: List<MdInline>) : MdInline()
    data class Strike(val children: List<MdInline>) : MdInline()
    data class Code(val text: String) : MdInline()
    data class Link(val label: String, val url: String) : MdInline()
}
