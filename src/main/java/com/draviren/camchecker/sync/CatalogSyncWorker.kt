/*
 * The catalog sync run by WorkManager (SyncScheduler): downloads and stores the catalog, then imports the
 * backend's model database until one import has succeeded; on a failure it stores the error text (the
 * previous catalog stays when the download failed). Its progress "phase" is the display text of the
 * current step. A tracked model online in the new catalog but not in the previous one gets a "model
 * online" notification, when the settings and the Android 13+ permission allow it.
 */
package com.draviren.camchecker.sync

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.draviren.camchecker.CamCheckerApp
import com.draviren.camchecker.R
import com.draviren.camchecker.data.OnlineMatch
import com.draviren.camchecker.i18n.Strings
import com.draviren.camchecker.ui.MainActivity
import com.draviren.camchecker.ui.siteCaption
import java.io.IOException
import java.util.Locale

class CatalogSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val app = applicationContext as CamCheckerApp
        val repository = app.repository
        val backend = app.backend()
        Log.i(TAG, "Catalog sync (${inputData.getString(KEY_REASON)})")
        val before = repository.snapshot()
        var stored = false
        var result = Result.success()
        try {
            phase(Strings.t("sync_phase_catalog"))
            repository.storeCatalog(backend.catalog())
            stored = true
            if (!before.imported) {
                phase(Strings.t("sync_phase_import"))
                repository.importModels(backend.modelDatabase())
            }
        } catch (e: IOException) {
            Log.w(TAG, "Catalog sync failed", e)
            repository.storeError(Strings.t("sync_failed", "reason" to (e.message ?: e.javaClass.simpleName)))
            // A failed import still notifies for the catalog it stored, which the next sync counts as known.
            if (!stored) return Result.failure()
            result = Result.failure()
        }
        // The first catalog only sets the baseline: with nothing to compare, nobody is newly online.
        val previous = before.catalog ?: return result
        val wasOnline = previous.models.map { it.name.lowercase(Locale.ROOT) }.toSet()
        notifyOnline(repository.snapshot().matches.filter { it.tracked.name.lowercase(Locale.ROOT) !in wasOnline })
        return result
    }

    /** Shows text as the running step, in the WorkInfo progress "phase" that MainActivity reads. */
    private fun phase(text: String) {
        setProgressAsync(Data.Builder().putString("phase", text).build())
    }

    /** One notification per model, replacing an earlier one of the same model. */
    private fun notifyOnline(matches: List<OnlineMatch>) {
        val repository = (applicationContext as CamCheckerApp).repository
        if (!repository.notificationsEnabled) return
        val shown = if (repository.onlyFavorites) matches.filter { it.tracked.isFavorite } else matches
        if (shown.isEmpty()) return
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, Strings.t("notification_channel_online"), NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        val open = PendingIntent.getActivity(
            applicationContext,
            0,
            Intent(applicationContext, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        shown.forEach { match ->
            manager.notify(
                match.tracked.id.toInt(),
                NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(Strings.t("notification_model_online", "name" to match.tracked.name))
                    .setContentText(match.appearances.map { siteCaption(it.site) }.distinct().joinToString(", "))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build()
            )
        }
    }

    companion object {
        const val KEY_REASON = "reason"
        private const val CHANNEL_ID = "models-online"
        private const val TAG = "CatalogSync"
    }
}
