/*
 * Sends Health Connect data to the configured ingest URL, either on demand through run or from
 * WorkManager via the periodic Worker that schedule enqueues. run reads the window since the last
 * good run from Prefs and builds the body with HealthReader. It posts the body off the main thread
 * and writes the outcome back to Prefs for the next run and for the settings screen.
 */
package app.zaldetec.android

import android.content.Context
import android.text.format.DateUtils
import androidx.health.connect.client.HealthConnectClient
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Posts the Health Connect data to the ingest URL, now (run) or periodically in the background (schedule). */
object Sync {

  /**
   * Unique work name; scheduling and cancelling both go through it, so there is at most one
   * periodic sync.
   */
  private const val WORK = "zaldetec-sync"

  /**
   * Reads everything since the last successful run (else the last 7 days), posts it to prefs.url
   * and records the outcome in Prefs. Returns the message; a failure is recorded, then thrown.
   */
  suspend fun run(context: Context): String {
    val prefs = Prefs(context)
    val started = System.currentTimeMillis()
    // The window starts at the previous run's start time, not its end, so records written while
    // that run was reading are read again rather than lost. After a failed run, or before any run,
    // it reaches back one week.
    val since = if (prefs.lastOk && prefs.lastRun != 0L) prefs.lastRun else started - DateUtils.WEEK_IN_MILLIS
    try {
      if (prefs.url.isEmpty()) throw IllegalStateException("No ingest URL set")
      if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE)
        throw IllegalStateException("Health Connect is not available")
      val body = HealthReader.read(context, Instant.ofEpochMilli(since))
      withContext(Dispatchers.IO) { post(prefs.url, body.toString()) }
      // started is recorded as lastRun here and on failure alike.
      return "${HealthReader.count(body)} values sent".also { record(prefs, started, true, it) }
    } catch (e: Exception) {
      // An exception without a message is recorded by its simple class name.
      record(prefs, started, false, e.message ?: e.javaClass.simpleName)
      throw e
    }
  }

  /** Hourly background sync while [enabled], whenever a network is there; cancelled when not. */
  fun schedule(context: Context, enabled: Boolean) {
    val work = WorkManager.getInstance(context)
    if (!enabled) {
      work.cancelUniqueWork(WORK)
      return
    }
    val request = PeriodicWorkRequestBuilder<Worker>(1, TimeUnit.HOURS)
      .setConstraints(Constraints(requiredNetworkType = NetworkType.CONNECTED))
      .build()
    // KEEP leaves an existing schedule untouched, so enabling again does not restart the hourly
    // cycle.
    work.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
  }

  class Worker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * run has already stored the failure in Prefs, so the worker only reports failure to
     * WorkManager.
     */
    override suspend fun doWork(): Result =
      try { run(applicationContext); Result.success() } catch (_: Exception) { Result.failure() }
  }

  private fun record(prefs: Prefs, at: Long, ok: Boolean, message: String) {
    prefs.lastRun = at
    prefs.lastOk = ok
    prefs.lastMessage = message
  }

  private fun post(url: String, json: String) {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
      connection.connectTimeout = 30_000; connection.readTimeout = 30_000
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      connection.outputStream.use { it.write(json.toByteArray()) }
      // Reading responseCode waits for the reply. Any status outside 2xx, such as 404, throws
      // "HTTP 404", which run records as the failure message.
      if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
    } finally {
      connection.disconnect()
    }
  }
}
