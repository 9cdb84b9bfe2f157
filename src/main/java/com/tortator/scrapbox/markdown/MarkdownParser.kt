/*
 * Turns Markdown text into a list of MdBlock values whose text content is split into MdInline
 * nodes. parse normalises line endings and hands the lines to parseLines. parseLines walks them
 * with one index and tries, in order: fence, heading, rule, quote, table, list item, then
 * paragraph. Each branch consumes its lines and continues the loop. Quotes recurse into parseLines
 * on their stripped lines. Inline text goes through a fresh InlineParser, which scans characters
 * and recurses into emphasis content. Its closer searches share one memo of failed start
 * positions.
 */
package com.tortator.scrapbox.markdown

/**
 * Scrapbox の page.descriptions 行（= text）用の純 Kotlin Markdown パーサ。
 *
 * 対応: 見出し(#..######) / 箇条書き(階層つき) / 番号リスト / 水平線 / 引用 /
 *       フェンスコード(`/~) / インラインコード / Bold / Italic / 打消し(~~) / Link。
 * テーブルは解釈せず、原文を RawText に倒す。
 */
object MarkdownParser {
    /**
     * Caps the list indent stack at MAX_LIST_DEPTH + 1 entries, so ListItem depth stays within
     * 0..3.
     */
    const val MAX_LIST_DEPTH = 3

    /**
     * Whitespace is required after the hashes, so "#tag" is not a heading; the lazy group plus
     * trailing \s* drops trailing spaces.
     */
    private val HEADING = Regex("""^(#{1,6})\s+(.*?)\s*$""")
    /**
     * Strips an optional closing hash run preceded by whitespace, e.g. "Title ##" becomes "Title".
     */
    private val HEADING_CLOSE = Regex("""\s+#+\s*$""")
    /**
     * Only dash rules are recognised, so "***" and "___" fall through to other branches.
     */
    private val RULE = Regex("""^\s{0,3}(?:-\s*){3,}$""")
    /**
     * Groups: leading whitespace, marker ("-", "*", "+", "1." or "1)"), and item text.
     */
    private val LIST = Regex("""^(\s*)([-*+]|\d+[.)])\s+(.*)$""")
    private val QUOTE = Regex("""^\s*>""")
    /**
     * Removes the first '>' and at most one following space, so "> > a" becomes "> a" and nests
     * one level deeper.
     */
    private val QUOTE_STRIP = Regex("""^\s*>\s?""")
    /**
     * Group 1 is the fence run of three or more backticks or tildes; group 2 is the info string.
     */
    private val FENCE = Regex("""^\s{0,3}(```+|~~~+)\s*(.*)$""")
    /**
     * Needs at least two dash cells, so "--- | ---" matches but a lone "---" does not.
     */
    private val TABLE_SEPARATOR = Regex("""^\s*\|?\s*:?-+:?\s*(\|\s*:?-+:?\s*)+\|?\s*$""")

    /**
     * CRLF is replaced before lone CR, so "\r\n" yields one line break rather than two.
     */
    fun parse(src: String): List<MdBlock> =
        parseLines(src.replace("\r\n", "\n").replace('\r', '\n').split('\n'))

    /**
     * A new parser per call keeps the failure memo scoped to this one string.
     */
    fun parseInline(src: String): List<MdInline> = InlineParser(src).parse(0, src.length)

    // ---- Block parser --------------------------------------------------------

    private fun indentWidth(ws: String): Int =
        ws.sumOf { if (it == '\t') 4 else 1 as Int }

    /**
     * A line starting with '|' always starts a table; otherwise a pipe is needed plus a separator
     * row on the next line.
     */
    private fun isTableStart(lines: List<String>, i: Int): Boolean {
        val l = lines[i]
        if (l.trimStart().startsWith("|")) return true
        return l.contains('|') && i + 1 < lines.size && TABLE_SEPARATOR.matches(lines[i + 1])
    }

    /**
     * Used to end paragraphs and list continuations wherever a following line would open another
     * block.
     */
    private fun startsBlock(lines: List<String>, i: Int): Boolean {
        val l = lines[i]
        return FENCE.containsMatchIn(l) || HEADING.matches(l) || RULE.matches(l) ||
            QUOTE.containsMatchIn(l) || LIST.matches(l) || isTableStart(lines, i)
    }

    private fun parseLines(lines: List<String>): List<MdBlock> {
        val out = mutableListOf<MdBlock>()
        // リスト階層用: 各深さのインデント幅を保持
        val listIndents = ArrayList<Int>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]

            // Blank lines are skipped without clearing listIndents, so items separated by blank
            // lines keep their nesting.
            if (line.isBlank()) {
                i += 1
                continue
            }

            // --- フェンスコード ---
            val fm = FENCE.matchEntire(line)
            // バッククォートフェンスの info 行にバッククォートが含まれる場合はフェンス扱いにしない
            if (fm != null && !(fm.groupValues[1][0] == '`' && fm.groupValues[2].contains('`'))) {
                val fence = fm.groupValues[1]
                val chars = fence[0]
                val info = fm.groupValues[2].trim()
                listIndents.clear()
                // The closer must be the same character repeated exactly fence.length times, so
                // "```" is not closed by "````".
                val close = Regex("""^\s{0,3}${Regex.escape(chars.toString())}{${fence.length}}\s*$""")
                val body = mutableListOf<String>()
                i += 1
                // With no closing fence, the code block runs to the end of the input.
                while (i < lines.size && !close.matches(lines[i])) {
                    body.add(lines[i])
                    i += 1
                }
                if (i < lines.size) i += 1 // 閉じフェンス消費
                // The language is the first word of the info string, or null when the info string
                // is empty.
                out.add(
                    MdBlock.CodeBlock(
                        code = body.joinToString("\n"),
                        language = info.split(' ').first().ifEmpty { null },
                    ),
                )
                continue
            }

            // --- 見出し ---
            val hm = HEADING.matchEntire(line)
            if (hm != null) {
                listIndents.clear()
                // For "## Title ##", level is 2 and the inline text is "Title".
                val text = hm.groupValues[2].replace(HEADING_CLOSE, "").trim()
                out.add(MdBlock.Heading(level = hm.groupValues[1].length, inlines = parseInline(text)))
                i += 1
                continue
            }

            // --- 水平線 ---
            if (RULE.matches(line)) {
                listIndents.clear()
                out.add(MdBlock.Rule)
                i += 1
                continue
            }

            // --- 引用（連続する > 行をネストとして再帰パース） ---
            if (QUOTE.containsMatchIn(line)) {
                listIndents.clear()
                val inner = mutableListOf<String>()
                // Gathers every consecutive line with a leading '>'; a line without one ends the
                // quote.
                while (i < lines.size && QUOTE.containsMatchIn(lines[i])) {
                    inner.add(QUOTE_STRIP.replace(lines[i], ""))
                    i += 1
                }
                out.add(MdBlock.Quote(parseLines(inner)))
                continue
            }

            // --- GFM テーブルは原文のまま RawText に ---
            if (isTableStart(lines, i)) {
                listIndents.clear()
                val rows = mutableListOf<String>()
                // Rows continue while lines are non-blank and contain a pipe or are a separator
                // row.
                while (i < lines.size && lines[i].isNotBlank() &&
                    (lines[i].contains('|') || TABLE_SEPARATOR.matches(lines[i]))
                ) {
                    rows.add(lines[i])
                    i += 1
                }
                out.add(MdBlock.RawText(rows.joinToString("\n")))
                continue
            }

            // --- リスト項目（インデントされた継続行は同一項目に連結） ---
            val m = LIST.matchEntire(line)
            if (m != null) {
                // Tabs count as four columns; every other whitespace character counts as one.
                val indent = indentWidth(m.groupValues[1])
                val depth = listDepth(listIndents, indent)
                val marker = m.groupValues[2]
                val item = StringBuilder(m.groupValues[3].trimEnd())
                i += 1
                // A continuation line must be indented and must not open a block, so an indented
                // "- x" starts a new item instead.
                while (i < lines.size && lines[i].isNotBlank() &&
                    lines[i][0].isWhitespace() && !startsBlock(lines, i)
                ) {
                    item.append('\n').append(lines[i].trim())
                    i += 1
                }
                // Bullet markers are dropped to null; only numbered markers like "2." are kept.
                out.add(
                    MdBlock.ListItem(
                        depth = depth,
                        marker = if (marker[0].isDigit()) marker else null,
                        inlines = parseInline(item.toString()),
                    ),
                )
                continue
            }

            // --- 段落（連続する通常行を改行で連結） ---
            listIndents.clear()
            val para = mutableListOf(line.trim())
            i += 1
            // Non-indented lines join the paragraph too, as long as they do not open a block.
            while (i < lines.size && lines[i].isNotBlank() && !startsBlock(lines, i)) {
                para.add(lines[i].trim())
                i += 1
            }
            out.add(MdBlock.Paragraph(parseInline(para.joinToString("\n"))))
        }
        return out
    }

    /** インデント幅から深さ（0 始まり）を求め、リスト階層スタックを更新する。 */
    private fun listDepth(stack: ArrayList<Int>, indent: Int): Int {
        // Example with indents 0, 2, 4 gives depths 0, 1, 2; a following indent of 2 pops 4 and
        // gives depth 1. An indent of 3 after [0,2,4] pops to [0,2], depth 1, and 3 is not pushed.
        if (stack.isEmpty()) {
            stack.add(indent)
        } else if (indent > stack.last()) {
            // At four entries a deeper indent is not pushed and reuses depth 3.
            if (stack.size <= MAX_LIST_DEPTH) stack.add(indent)
        } else {
            while (stack.size > 1 && indent < stack.last()) stack.removeAt(stack.size - 1)
        }
        return stack.size - 1
    }

    // ---- Inline parser (CommonMark 妥当性ルールのサブセット + 失敗メモ化) -------

    private class InlineParser(private val s: String) {
        // 閉じ探索の失敗メモ: キーごとに「終端が見つからなかった」探索開始位置の最小値。
        // 長い行で探索が入れ子 O(n²) に退化しないためのキャッシュ。
        private val noCloser = HashMap<String, Int>()

        /**
         * Scans s[start, end), collecting plain characters in buf and flushing them as Text before
         * each structured node. Emphasis content is parsed recursively over its sub-range.
         */
        fun parse(start: Int, end: Int): List<MdInline> {
            val out = mutableListOf<MdInline>()
            val buf = StringBuilder()
            var i = start

            fun flush() {
                if (buf.isNotEmpty()) {
                    out.add(MdInline.Text(buf.toString()))
                    buf.setLength(0)
                }
            }

            while (i < end) {
                val c = s[i]

                // バックスラッシュ: ASCII 記号のエスケープ
                if (c == '\\' && i + 1 < end && s[i + 1].isAsciiPunct()) {
                    buf.append(s[i + 1])
                    i += 2; continue
                }

                // インラインコード: 同長の連続バッククォートで閉じる
                if (c == '`') {
                    var n = 1
                    // Counts the opening backtick run; the closer must be a run of exactly the
                    // same length.
                    while (i + n < end && s[i + n] == '`') n++
                    val close = findCodeClose(i + n, end, n)
                    if (close < 0) {
                        buf.append(s, i, i + n); i += n; continue // 対応閉じなし→リテラル
                    }
                    flush()
                    var code = s.substring(i + n, close)
                    // 両端が空白で内容が非空なら先頭と末尾 1 個の空白を除去
                    if (code.length >= 2 && code.startsWith(" ") && code.endsWith(" ") &&
                        code.isNotBlank()
                    ) {
                        // Example: " a " becomes "a", while "  " is kept because it is blank.
                        code = code.substring(1, code.length - 1)
                    }
                    out.add(MdInline.Code(code))
                    i = close + n; continue
                }

                // 画像 ![alt](url): スコープ外のため原文を丸ごとリテラル化
                if (c == '!' && i + 1 < end && s[i + 1] == '[') {
                    // Scanned from the '[' after '!'; if that fails, only the '!' is literal and
                    // the '[' is tried as a link on the next pass.
                    val image = scanLink(i + 1, end)
                    if (image == null) {
                        buf.append(c); i += 1; continue
                    }
                    buf.append(s, i, image.next) // "![" .. ")" までを丸ごとリテラル
                    i = image.next; continue
                }

                // リンク [label](url)
                if (c == '[') {
                    val link = scanLink(i, end)
                    if (link != null) {
                        // A link node is produced only for a non-blank label whose url
                        // LinkPolicy.isAllowed accepts.
                        if (link.label.isNotBlank() && LinkPolicy.isAllowed(link.url)) {
                            flush()
                            out.add(MdInline.Link(link.label, link.url))
                            i = link.next; continue
                        }
                        // 禁止スキーム／空ラベル: 原文リテラル
                        buf.append(s, i, link.next)
                        i = link.next; continue
                    }
                    // An unmatched '[' becomes literal, and scanning resumes right after it.
                    buf.append(c); i += 1; continue
                }

                // 強調・打消し: 単独の * / _ は斜体、** / __ は太字、~~ は打消し
                if (c == '*' || c == '_' || c == '~') {
                    // Run examples: "*" gives italic, "**" or "***" gives bold, a single "~" has
                    // len 0 and stays literal.
                    var n = 1
                    while (i + n < end && s[i + n] == c) n++
                    val len = when (c) {
                        '~' -> if (n >= 2) 2 else 0        // ~~ のみ有効
                        else -> if (n < 2) 1 else 2         // * / _ は 1〜2 の強調
                    }
                    val close = if (len == 0) -1 else findEmphClose(i, end, c, len)
                    if (close < 0) {
                        // An unmatched opener emits only len characters (at least one), so the
                        // rest of a "***" run is tried again on the next iteration.
                        val lit = len.coerceAtLeast(1)
                        buf.append(s, i, i + lit); i += lit; continue // 閉じなし→リテラル
                    }
                    flush()
                    val inner = parse(i + len, close)
                    out.add(
                        when {
                            c == '~' -> MdInline.Strike(inner)
                            len == 2 -> MdInline.Bold(inner)
                            else -> MdInline.Italic(inner)
                        },
                    )
                    i = close + len; continue
                }

                // 生 HTML / 自動リンク は解釈しない（テキスト扱い）
                buf.append(c); i += 1
            }
            flush()
            return out
        }

        /** from 以降に閉じとなるバッククォート連（n 個）の開始位置。無ければ -1。 */
        private fun findCodeClose(from: Int, end: Int, n: Int): Int {
            // The key includes the run length and the end bound, so recursive calls over different
            // ranges do not share results.
            val key = "`$n|$end"
            // If a search from an earlier or equal position found no closer, a later start scans a
            // suffix of the same range and cannot find one either.
            if ((noCloser[key] ?: Int.MAX_VALUE) <= from) return -1
            var j = from
            while (j < end) {
                if (s[j] == '`') {
                    var m = 1
                    while (j + m < end && s[j + m] == '`') m++
                    if (m == n) return j
                    // Runs of a different length are skipped whole, so "``" never closes a
                    // single-backtick span.
                    j += m
                } else {
                    j++
                }
            }
            noCloser[key] = minOf(noCloser[key] ?: Int.MAX_VALUE, from)
            return -1
        }

        /**
         * open 位置の len 文字強調([len]個の c)に対する閉じ開始位置を求める（無ければ -1）。
         * CommonMark の妥当性に限定: 開き直後が空白なら不可／閉じ直前が空白なら不可／
         * `_` は英数字に挟まれた位置では開始も終了もしない（識別子内 snake_case 対策）。
         */
        private fun findEmphClose(open: Int, end: Int, c: Char, len: Int): Int {
            val afterOpen = open + len
            // The content must be non-empty and must not start with whitespace.
            if (afterOpen >= end || s[afterOpen].isWhitespace()) return -1
            // An underscore right after a letter or digit never opens, so "snake_case" stays plain
            // text.
            if (c == '_' && open > 0 && s[open - 1].isLetterOrDigit()) return -1

            val key = "$c$len|$end"
            // The closer search begins after the first content character, or after an escape pair
            // there, so empty emphasis like "****" never matches.
            val stopFrom = afterOpen + if (s[afterOpen] == '\\') 2 else 1
            if ((noCloser[key] ?: Int.MAX_VALUE) <= stopFrom) return -1
            var j = stopFrom
            while (j + len <= end) {
                when {
                    s[j] == '\\' -> j += 2 // エスケープされた記号は閉じとみなさない
                    // A code span inside emphasis is skipped whole, so delimiters within it cannot
                    // close the emphasis.
                    s[j] == '`' -> { // コード領域内の記号は無視して読み飛ばし
                        var n = 1
                        while (j + n < end && s[j + n] == '`') n++
                        val cc = findCodeClose(j + n, end, n)
                        j = if (cc < 0) j + n else cc + n
                    }
                    s[j] != c -> j++
                    else -> {
                        // Example: for "**a***" the run at 3 has length 3, so the bold closer is
                        // at 4 and the inner text is "a*".
                        var run = 1
                        while (j + run < end && s[j + run] == c) run++
                        val validClose = !s[j - 1].isWhitespace() &&
                            (if (len == 1) run == 1 else run >= 2) &&
                            (c != '_' || j + run >= end || !s[j + run].isLetterOrDigit())
                        // 太字で run が 2 より長い分（例: 3 個の *）は内容側に回す
                        if (validClose) return if (len == 2) j + run - 2 else j
                        j += run
                    }
                }
            }
            // A failed search stores stopFrom under this delimiter key for later calls.
            noCloser[key] = minOf(noCloser[key] ?: Int.MAX_VALUE, stopFrom)
            return -1
        }

        // ---- リンク走査 --------------------------------------------------------

        private class LinkScan(val label: String, val url: String, val next: Int)

        /** open 位置の '[' から [label](url) を読む。失敗時 null（呼び出し側でリテラル化）。 */
        private fun scanLink(open: Int, end: Int): LinkScan? {
            /**
             * The label ends at the first unescaped ']', so an unescaped nested ']' cuts the label
             * short.
             */
            val close = indexOfUnescaped(']', open + 1, end, "]|$end")
            if (close < 0 || close + 1 >= end || s[close + 1] != '(') return null
            // url 終端: バランスの取れた ')'（単一行のみ）
            var depth = 0
            /**
             * The url scan tracks parenthesis depth, so "(a(b))" ends at the outer ')'.
             */
            var j = close + 2
            while (j < end) {
                val ch = s[j]
                // A line break inside the url aborts the link, so links never span lines.
                if (ch == '\n') return null
                if (ch == '\\') { j += 2; continue }
                if (ch == '(') depth += 1
                if (ch == ')') {
                    if (depth == 0) break
                    depth -= 1
                }
                j += 1
            }
            if (j >= end) return null
            /**
             * "<a b>" yields "a b"; otherwise only the text before the first space is kept, so "u
             * \"t\"" yields "u".
             */
            val raw = s.substring(close + 2, j).trim()
            val url = if (raw.startsWith("<") && raw.contains('>')) {
                raw.substring(1, raw.indexOf('>'))
            } else {
                raw.split(' ').first() // タイトル部分は捨てる
            }
            /**
             * The label is returned exactly as written, escapes included; next points just past
             * ')'.
             */
            return LinkScan(s.substring(open + 1, close), url, j + 1)
        }

        /**
         * Shares the noCloser memo with the other searches, using the caller's key so entries do
         * not collide.
         */
        private fun indexOfUnescaped(ch: Char, from: Int, end: Int, key: String): Int {
            if ((noCloser[key] ?: Int.MAX_VALUE) <= from) return -1
            var j = from
            while (j < end) {
                if (s[j] == '\\') { j += 2; continue }
                if (s[j] == ch) return j
                j += 1
            }
            noCloser[key] = minOf(noCloser[key] ?: Int.MAX_VALUE, from)
            return -1
        }

        /**
         * Only these ASCII symbols can be escaped; a backslash before anything else stays literal.
         */
        private fun Char.isAsciiPunct() = this in "!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~"
    }
}
