package com.tortator.scrapbox.ui

import com.tortator.scrapbox.obsidian.DailySchedule
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class NavRulesTest {
    @Test
    fun everyScreenRoundTripsThroughItsKey() {
        val screens = listOf(Screen.Home, Screen.Search, Screen.Starred, Screen.Settings, Screen.Note(12), Screen.Note(12, 7)) +
            SettingsSection.entries.map { Screen.SettingsPage(it) }
        screens.forEach { assertEquals(it, screenOf(key(it))) }
        assertEquals("note:12:7", key(Screen.Note(12, 7)))
        assertEquals(Screen.Settings, screenOf("settings:nope"))
        assertEquals(Screen.Note(12), screenOf("note:12:x"))
        assertEquals(Screen.Home, screenOf("note:x"))
        assertEquals(Screen.Home, screenOf("whatever"))
    }

    @Test
    fun dailyScheduleAimsAtTheNextOccurrence() {
        val now = ZonedDateTime.of(2026, 3, 1, 10, 0, 30, 0, ZoneId.of("UTC"))
        assertEquals(15 * 3_600_000L + 59 * 60_000 + 30_000, DailySchedule.delayMillis(now, 2, 0))
        assertEquals(29 * 60_000L + 30_000, DailySchedule.delayMillis(now, 10, 30))
        assertEquals(24 * 3_600_000L - 30_000, DailySchedule.delayMillis(now, 10, 0))
    }
}
