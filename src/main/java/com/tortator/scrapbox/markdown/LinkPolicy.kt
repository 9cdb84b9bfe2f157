package com.tortator.scrapbox.markdown

/**
 * Only plain `http`/`https` links with an explicit host are allowed; everything else (javascript:, data:,
 * file:, intent:, custom schemes, embedded whitespace/control chars…) is rejected, so inputs like
 * `https:\evilhost\x` or `https:host/p` do not pass.
 */
internal object LinkPolicy {
    /**
     * Host excludes '@' and backslash, so userinfo and backslash tricks fail; scheme is
     * case-insensitive.
     */
    private val ALLOWED = Regex("^(?i:https?)://[^/?#\\\\@\\s]+(?:[/?#]\\S*)?$")
    /**
     * \S still admits non-whitespace control chars, so those are rejected separately.
     */
    fun isAllowed(url: String): Boolean =
        url.isNotEmpty() && url.none { it.isWhitespace() || it.isISOControl() } && ALLOWED.matches(url)
}
