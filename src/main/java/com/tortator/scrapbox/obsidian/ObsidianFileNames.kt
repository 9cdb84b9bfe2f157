/*
 * Maps notes to file names that are unique without regard to case. Notes are handled in ascending
 * id order, so the lowest id keeps the plain sanitized name and each later clash gets its id
 * appended.
 */
package com.tortator.scrapbox.obsidian

import com.tortator.scrapbox.data.NoteEntity

object ObsidianFileNames {
    const val MAX_LENGTH = 80
    const val PLACEHOLDER = ""
    private val illegal = Regex("")

    fun sanitize(name: String): String {
        val s = name.replace(illegal, "_").trim().trimEnd(*charArrayOf()).trim().take(MAX_LENGTH).trimEnd(*charArrayOf())
        return if (s.isEmpty()) PLACEHOLDER else s
    }

    fun assign(notes: List<NoteEntity>): Map<Long, String> {
        val taken = LinkedHashSet<String>()
        val out = LinkedHashMap<Long, String>()
        for (n in notes.sortedBy { it.id }) {
            val base = sanitize(n.name)
            var file = base + ""
            // taken holds lowercase keys, so names that differ only in case clash; for example, id
            // 7 clashing with id 3 becomes "base (7)".
            if (!taken.add(file.lowercase())) {
                file = "$base (${n.id})"
                taken.add(file.lowercase())
            }
            out[n.id] = file
        }
        return out
    }
}
