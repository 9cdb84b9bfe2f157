/*
 * Turns epoch milliseconds into text in a given zone. compact picks a shorter pattern the closer
 * the date is to today, and format always shows the full date, with seconds optional.
 */
package com.tortator.scrapbox.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object TimeFormat {
    private val minute = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    private val second = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val clock = DateTimeFormatter.ofPattern("HH:mm")
    private val monthDay = DateTimeFormatter.ofPattern("MM-dd HH:mm")

    // 紧凑时间戳：当天只显示 时:分，当年省略年份，跨年才显示完整年月日。
    fun compact(millis: Long, zone: ZoneId = ZoneId.systemDefault(), today: LocalDate = LocalDate.now(zone)): String {
        val zdt = Instant.ofEpochMilli(millis).atZone(zone)
        val d = zdt.toLocalDate()
        // The check uses the local date in zone. An earlier day in the current year gets "MM-dd
        // HH:mm", and any earlier year gets the full pattern.
        val p = when {
            d == today -> clock
            d.year == today.year -> monthDay
            else -> minute
        }
        return p.format(zdt)
    }

    fun format(millis: Long, showSeconds: Boolean, zone: ZoneId = ZoneId.systemDefault()): String =
        (if (showSeconds) second else minute).withZone(zone).format(Instant.ofEpochMilli(millis))
}
