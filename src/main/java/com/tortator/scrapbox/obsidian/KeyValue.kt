/*
 * getString takes no default and may return null, while the other reads fall back to the caller's
 * def; every write goes through one untyped put.
 */
package com.tortator.scrapbox.obsidian

/** Typed key-value storage behind [ObsidianPrefs] and AiPrefs; `put(key, null)` removes the key. */
interface KeyValue {
    fun getString(key: String): String?

    fun getInt(key: String, def: Int): Int

    fun getLong(key: String, def: Long): Long

    fun getBoolean(key: String, def: Boolean): Boolean

    fun put(key: String, value: Any?)
}
