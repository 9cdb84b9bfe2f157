/*
 * Keeps the stored schedule and the TransferScheduler in step. Startup schedules without replacing
 * work that already exists, changing the switch or the time replaces it, and disabling cancels it.
 */
package com.tortator.scrapbox.obsidian

class ObsidianController(
    private val prefs: ObsidianPrefs,
    private val scheduler: TransferScheduler,
) {
    fun onAppStart() {
        if (prefs.enabled) scheduler.schedule(prefs.hour, prefs.minute, replace = false)
    }

    fun setEnabled(on: Boolean) {
        prefs.enabled = on
        if (on) scheduler.schedule(prefs.hour, prefs.minute, replace = true) else scheduler.cancel()
    }

    fun setTime(
        hour: Int,
        minute: Int,
    ) {
        prefs.hour = hour
        prefs.minute = minute
        if (prefs.enabled) scheduler.schedule(prefs.hour, prefs.minute, replace = true)
    }
}
