package com.tortator.scrapbox.markdown

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownRulesTest {
    @Test
    fun blocks() {
        val md = "# Title #\n\n- a\n  more\n    - b\n\t- c\n1. one\n\n> q\n> - in\n\n```kt x\ncode\n```\n---\n| a | b |\n|---|---|\n\npara\nline"
        assertEquals(
            listOf(
                MdBlock.Heading(1, listOf(MdInline.Text("Title"))),
                MdBlock.ListItem(0, null, listOf(MdInline.Text("a\nmore"))),
                MdBlock.ListItem(1, null, listOf(MdInline.Text("b"))),
                MdBlock.ListItem(1, null, listOf(MdInline.Text("c"))),
                MdBlock.ListItem(0, "1.", listOf(MdInline.Text("one"))),
                MdBlock.Quote(listOf(MdBlock.Paragraph(listOf(MdInline.Text("q"))), MdBlock.ListItem(0, null, listOf(MdInline.Text("in"))))),
                MdBlock.CodeBlock("code", "kt"),
                MdBlock.Rule,
                MdBlock.RawText("| a | b |\n|---|---|"),
                MdBlock.Paragraph(listOf(MdInline.Text("para\nline"))),
            ),
            MarkdownParser.parse(md),
        )
    }

    @Test
    fun inlines() {
        assertEquals(
            listOf(
                MdInline.Bold(listOf(MdInline.Text("b"))), MdInline.Text(" "),
                MdInline.Italic(listOf(MdInline.Text("i"))), MdInline.Text(" "),
                MdInline.Strike(listOf(MdInline.Text("s"))), MdInline.Text(" "),
                MdInline.Code("c*d"), MdInline.Text(" snake_case_name * x \\* "),
                MdInline.Link("l", "https://a.test/p"), MdInline.Text(" [bad](javascript:x) ![i](https://a.test/i.png)"),
            ),
            MarkdownParser.parseInline("**b** *i* ~~s~~ `c*d` snake_case_name * x \\\\* [l](https://a.test/p) [bad](javascript:x) ![i](https://a.test/i.png)"),
        )
    }

    @Test
    fun linkPolicy() {
        assertTrue(LinkPolicy.isAllowed("HTTPS://example.com/a?b#c"))
        assertTrue(LinkPolicy.isAllowed("http://example.com"))
        assertFalse(LinkPolicy.isAllowed("javascript:alert(1)"))
        assertFalse(LinkPolicy.isAllowed("https:\\\\evil\\x"))
        assertFalse(LinkPolicy.isAllowed("https:host/p"))
        assertFalse(LinkPolicy.isAllowed("https://user@evil.test"))
        assertFalse(LinkPolicy.isAllowed("https://a.test/\u0007"))
        assertFalse(LinkPolicy.isAllowed(""))
    }
}
