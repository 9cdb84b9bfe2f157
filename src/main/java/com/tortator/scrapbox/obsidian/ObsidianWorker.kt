/*
 * Runs the app's transfer only while the feature is enabled and returns success either way, so the
 * result never asks WorkManager to retry.
 */
package com.tortator.scrapbox.obsidian

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.tortator.scrapbox.ScrapBoxApp

class ObsidianWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as ScrapBoxApp
        if (!app.obsidianPrefs.enabled) return Result.success()
        app.runObsidianTransfer()
        return Result.success()
    }
}
