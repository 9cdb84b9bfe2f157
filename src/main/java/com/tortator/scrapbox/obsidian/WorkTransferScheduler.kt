/*
 * Builds the daily transfer job under one unique work name, so schedule and cancel always address
 * the same job.
 */
package com.tortator.scrapbox.obsidian

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

/**
 * 以 WorkManager 的每日周期任务在指定时刻执行转移；replace 为 true 时取消旧任务并重新排队，
 * 否则保留已有任务。
 */
class WorkTransferScheduler(
    private val context: Context,
) : TransferScheduler {

    override fun schedule(hour: Int, minute: Int, replace: Boolean) {
        val now = ZonedDateTime.now()
        // The initial delay places the first run at the next hour:minute, and the 24-hour period
        // then repeats from that run.
        val delay = DailySchedule.delayMillis(now, hour, minute)
        val request = PeriodicWorkRequestBuilder<ObsidianWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            if (replace) ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
            else ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    override fun cancel() {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }

    companion object {
        /**
         * Must stay stable, or cancel and KEEP will no longer find jobs that are already queued.
         */
        const val WORK_NAME = "obsidian-transfer"
    }
}
