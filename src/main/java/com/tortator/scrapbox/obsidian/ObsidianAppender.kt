/*
 * Appends text to a named file through an ObsidianSink, adding a newline separator when needed,
 * and checks the result by reading the file back. If the raw append is refused or the content does
 * not match, it rewrites the whole expected content and verifies that instead.
 */
package com.tortator.scrapbox.obsidian

import java.io.FileNotFoundException
import java.io.IOException

object ObsidianAppender {
    @Throws(IOException::class)
    fun append(
        sink: ObsidianSink,
        name: String,
        text: String,
    ) {
        val old = sink.read(name)
        // For old "a" and text "b", want is "a\nb" and add is "\nb"; an empty old, or one that
        // ends with a newline, takes the text directly.
        val want = old + if (old.isEmpty() || old.endsWith("\n")) text else "\n$text"
        val add = want.substring(old.length)
        var done = false
        try {
            sink.appendRaw(name, add)
            done = sink.read(name) == want
        } catch (_: UnsupportedOperationException) {
        } catch (_: IllegalArgumentException) {
        } catch (_: FileNotFoundException) {
        } catch (e: IOException) {
            // Restore the previous content before rethrowing
            runCatching { if (sink.read(name) != old) sink.overwrite(name, old) }
            throw e
        }
        if (!done) {
            sink.overwrite(name, want)
            if (sink.read(name) != want) throw IOException("" + name)
        }
    }
}
