package com.tortator.scrapbox.summary

/**
 * 汇总便签的自动过期时长，自创建时刻起算 N 天后过期。
 *
 * [days] == 0 表示"永不删"，[expiresAt] 返回 null。
 */
enum class SummaryRetention(val days: Int) {
    NEVER(0),
    ONE_DAY(1),
    SEVEN_DAYS(7),
    THIRTY_DAYS(30);

    /** 由创建时刻 [nowMillis] 算出到期时刻；永不过期返回 null。 */
    fun expiresAt(nowMillis: Long): Long? =
        if (days == 0) null else nowMillis + days * DAY_MILLIS

    companion object {
        /**
         * Being a Long keeps days * DAY_MILLIS out of Int overflow: 30 days is 2,592,000,000 ms,
         * which is past Int max.
         */
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000

        val DEFAULT = ONE_DAY

        /** 按天数找对应项；没有匹配时返回 [DEFAULT]。 */
        fun ofDays(days: Int): SummaryRetention =
            entries.firstOrNull { it.days == days } ?: DEFAULT
    }
}
