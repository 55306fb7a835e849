/*
 * The app update check behind MainActivity's banner. check() is called on every 30-second tick and resume;
 * it asks for the latest version off the main thread at most once per 30 minutes (again at once when the
 * installed version changed) and never while a check runs. availableVersion holds the latest version when
 * it is newer than the installed one, else null (also when the latest can't be had).
 */
package com.draviren.camchecker.updates

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class ReleaseUpdateModel(application: Application) : AndroidViewModel(application) {
    private val available = MutableLiveData<String?>(null)
    val availableVersion: LiveData<String?> = available
    private val running = AtomicBoolean(false)
    private var checkedVersion: String? = null
    private var checkedAt = 0L

    fun check(installedVersion: String, latest: () -> String?) {
        val now = SystemClock.elapsedRealtime()
        if (installedVersion == checkedVersion && now - checkedAt < INTERVAL_MS) return
        if (!running.compareAndSet(false, true)) return
        checkedVersion = installedVersion
        checkedAt = now
        thread(name = "release-update-check", isDaemon = true) {
            val version = runCatching(latest).getOrNull()
            available.postValue(version?.takeIf { isNewer(it, installedVersion) })
            running.set(false)
        }
    }

    companion object {
        private const val INTERVAL_MS = 30 * 60_000L

        /**
         * Compares versions by their numeric parts, missing parts counting as 0: "1.10" is newer than
         * "1.9", and "1.0" equals "1". Anything but digits only separates parts.
         */
        fun isNewer(candidate: String, installed: String): Boolean {
            val a = parts(candidate)
            val b = parts(installed)
            for (i in 0 until maxOf(a.size, b.size)) {
                val difference = a.getOrElse(i) { 0L }.compareTo(b.getOrElse(i) { 0L })
                if (difference != 0) return difference > 0
            }
            return false
        }

        private fun parts(version: String) =
            Regex("\\d+").findAll(version).map { it.value.toLongOrNull() ?: Long.MAX_VALUE }.toList()
    }
}
