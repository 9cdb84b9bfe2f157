/*
 * Returns the milliseconds from now until the next wall-clock hour:minute in now's zone; a target
 * equal to now counts as tomorrow.
 */
package com.tortator.scrapbox.obsidian

import java.time.Duration
import java.time.ZonedDateTime

object DailySchedule {
    fun delayMillis(
        now: ZonedDateTime,
        hour: Int,
        minute: Int,
    ): Long {
        var next = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        // At 14:30 with a 2:00 target, next moves to tomorrow 02:00, giving 41,400,000 ms.
        if (!next.isAfter(now)) next = next.plusDays(1)
        return Duration.between(now, next).toMillis()
    }
}
