/*
 * Abstracts access to files by name: listing, reading, creating, overwriting and raw appending
 * with no separator handling. ObsidianAppender builds its verified append from read, appendRaw and
 * overwrite.
 */
package com.tortator.scrapbox.obsidian

import java.io.IOException

interface ObsidianSink {
    fun list(): Set<String>

    @Throws(IOException::class)
    fun read(name: String): String

    @Throws(IOException::class)
    fun create(
        name: String,
        content: String,
    )

    @Throws(IOException::class)
    fun overwrite(
        name: String,
        content: String,
    )

    @Throws(IOException::class)
    fun appendRaw(
        name: String,
        content: String,
    )
}
