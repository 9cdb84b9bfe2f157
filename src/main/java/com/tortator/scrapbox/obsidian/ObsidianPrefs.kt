/*
 * Gives a typed view over a KeyValue store for the feature switch, the daily time, the target
 * folder and the last-run status. The setters clamp the hour to 0–23 and the minute to 0–59, and
 * record updates the status after a run.
 */
package com.tortator.scrapbox.obsidian

class ObsidianPrefs(private val kv: KeyValue) {
    var enabled: Boolean
        get() = kv.getBoolean(K_ENABLED, false)
        set(value) = kv.put(K_ENABLED, value)

    var hour: Int
        get() = kv.getInt(K_HOUR, DEFAULT_HOUR)
        set(value) = kv.put(K_HOUR, value.coerceIn(0, 23))

    var minute: Int
        get() = kv.getInt(K_MINUTE, DEFAULT_MINUTE)
        set(value) = kv.put(K_MINUTE, value.coerceIn(0, 59))

    var folderUri: String?
        get() = kv.getString(K_FOLDER)?.takeIf { it.isNotBlank() }
        set(value) = kv.put(K_FOLDER, value)

    val lastRunAt: Long?
        get() = kv.getLong(K_LAST_RUN, -1L).takeIf { it >= 0L }

    val lastSuccessAt: Long?
        get() = kv.getLong(K_LAST_OK, -1L).takeIf { it >= 0L }

    val lastMessage: String?
        get() = kv.getString(K_LAST_MSG)

    fun record(
        r: TransferResult,
        nowMillis: Long,
    ) {
        kv.put(K_LAST_RUN, nowMillis)
        // Only a successful run advances lastSuccessAt, so a lastSuccessAt older than lastRunAt
        // means the latest run failed.
        if (r.isSuccess) kv.put(K_LAST_OK, nowMillis)
        kv.put(K_LAST_MSG, r.message)
    }

    companion object {
        const val DEFAULT_HOUR = 2
        const val DEFAULT_MINUTE = 0
        private const val K_ENABLED = "obsidian_enabled"
        private const val K_HOUR = "obsidian_hour"
        private const val K_MINUTE = "obsidian_minute"
        private const val K_FOLDER = "obsidian_folder_uri"
        private const val K_LAST_RUN = "obsidian_last_run"
        private const val K_LAST_OK = "obsidian_last_success"
        private const val K_LAST_MSG = "obsidian_last_message"
    }
}
