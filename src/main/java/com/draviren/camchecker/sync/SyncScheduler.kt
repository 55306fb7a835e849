/*
 * Starts the catalog sync: the unique one-time work "catalog-sync" whose WorkInfo MainActivity watches,
 * and, while CamCheckerApp.backgroundEnabled, a periodic sync that runs the same worker every 30 minutes
 * when a network is up.
 */
package com.draviren.camchecker.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.draviren.camchecker.CamCheckerApp
import java.util.concurrent.TimeUnit

object SyncScheduler {
    const val WORK_NAME = "catalog-sync"
    private const val PERIODIC_WORK_NAME = "catalog-sync-periodic"

    /**
     * Enqueues a sync. A forced one (the Refresh button) replaces a queued or running sync; otherwise a
     * sync already queued or running is kept. reason tells the worker's log where the request came from.
     */
    fun request(context: Context, force: Boolean = false, reason: String = "manual") {
        val workManager = WorkManager.getInstance(context)
        workManager.enqueueUniqueWork(
            WORK_NAME,
            if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(CatalogSyncWorker::class.java).setInputData(reason(reason)).build()
        )
        if ((context.applicationContext as CamCheckerApp).backgroundEnabled) {
            // KEEP leaves an existing schedule alone; the first periodic run waits one interval, as a sync
            // was just requested.
            workManager.enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(CatalogSyncWorker::class.java, 30, TimeUnit.MINUTES)
                    .setInitialDelay(30, TimeUnit.MINUTES)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setInputData(reason("periodic"))
                    .build()
            )
        }
    }

    private fun reason(reason: String) = Data.Builder().putString(CatalogSyncWorker.KEY_REASON, reason).build()
}
