/*
 * Block-level tree for rendered Markdown: most blocks carry their inline runs, quotes carry nested
 * blocks, and code, raw text and rules hold their content as written.
 */
package com.tortator.scrapbox.markdown

/** A block of Markdown as [MarkdownParser] reads it and MarkdownText draws it. */
sealed class MdBlock {
    data class Heading(val level: Int, val inlines: List<MdInline>) : MdBlock()
    data class Paragraph(val inlines: List<MdInline>) : MdBlock()

    /** [marker] is an ordered item's own number ("1." or "2)"); null for a bullet. */
    data class ListItem(val depth: Int, val marker: String?, val inlines: List<MdInline>) : MdBlock()
    /**
     * Quotes nest whole blocks, so a quote can hold lists, code or another quote.
     */
    data class Quote(val blocks: List<MdBlock>) : MdBlock()
    data class CodeBlock(val code: String, val language: String?) : MdBlock()
    data object Rule : MdBlock()

    /** Text kept as written, such as a table. */
    data class RawText(val text: String) : MdBlock()
}
