/*
 * Runs Sync directly, or through WorkManager, against records put into HealthConnectStandIn, and
 * checks what the test server receives and what Prefs keeps. Each body holds data.metrics, with
 * one entry per type giving a name, units and a data list of qty values. pair() grants every
 * permission except weight's, so the weight metric comes through empty. Success and failure are
 * both written to lastOk and lastMessage, and lastRun bounds the next run's window.
 */
package app.zaldetec.android

import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.zaldetec.android.stubs.HealthConnectStandIn
import java.io.IOException
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.shadows.ShadowServiceManager

class SyncTest : AppTest() {

  /**
   * Built on first use inside a test, rather than when the class is constructed.
   */
  private val prefs by lazy { Prefs(context) }

  private val watch = Metadata.Builder().setDataOrigin(DataOrigin.Builder().setPackageName("com.example.watch").build()).build()

  /**
   * Each steps record spans ten minutes from at, and the reads filter on that start time.
   */
  private fun steps(at: Instant, count: Long) = StepsRecord.Builder(watch, at, at.plusSeconds(600), count).build()

  private fun metrics(body: Int = 0) = server.received["t0k3n"]!![body].getJSONObject("data").getJSONArray("metrics")

  /**
   * Sync.run suspends, so it is run to completion here and its message is returned.
   */
  private fun sync() = runBlocking { Sync.run(context) }

  /** Paired, with every health permission but weight's. */
  private fun pair() {
    prefs.url = "${server.address}/api/ingest/hae/t0k3n"
    HealthConnectStandIn.grant(context, HealthReader.PERMISSIONS - "android.permission.health.READ_WEIGHT")
  }

  @Test fun runPostsTheAllowedTypesAsHealthAutoExport() {
    val hourAgo = Instant.now().minus(Duration.ofHours(1))
    HealthConnectStandIn.records += listOf(
      steps(hourAgo, 1200),
      HeartRateRecord.Builder(watch, hourAgo, hourAgo.plusSeconds(60),
        listOf(HeartRateRecord.HeartRateSample(61, hourAgo), HeartRateRecord.HeartRateSample(64, hourAgo.plusSeconds(30)))).build(),
      WeightRecord.Builder(watch, hourAgo, Mass.fromGrams(72_500.0)).build(),
    )
    pair()
    // The count of 3 is one steps record plus two heart-rate samples; the weight record is held,
    // but its permission is missing.
    assertEquals("3 values sent", sync())
    assertEquals(Triple(true, "3 values sent", true), Triple(prefs.lastOk, prefs.lastMessage, prefs.lastRun > hourAgo.toEpochMilli()))

    val sent = metrics()
    val byName = (0 until sent.length()).map { sent.getJSONObject(it) }.associateBy { it.getString("name") }
    // All five metrics are sent in this order even when no active-energy or sleep records are
    // held; associateBy keeps that order.
    assertEquals(listOf("step_count", "heart_rate", "active_energy", "sleep_analysis", "weight_body_mass"), byName.keys.toList())
    assertEquals("count/min", byName.getValue("heart_rate").getString("units"))
    assertEquals(listOf(61.0, 64.0), byName.getValue("heart_rate").getJSONArray("data").let { d -> (0 until d.length()).map { d.getJSONObject(it).getDouble("qty") } })
    assertEquals(1200.0, byName.getValue("step_count").getJSONArray("data").getJSONObject(0).getDouble("qty"), 0.0)
    assertEquals(0, byName.getValue("weight_body_mass").getJSONArray("data").length())
  }

  @Test fun aFirstRunGoesBackAWeekAndLaterRunsSendOnlyWhatIsNew() {
    val now = Instant.now()
    HealthConnectStandIn.records += listOf(steps(now.minus(Duration.ofDays(8)), 1), steps(now.minus(Duration.ofDays(6)), 2))
    pair()
    // Of the records 8 and 6 days old, only the later one falls in the first run's week, so 1
    // value is sent.
    assertEquals("1 values sent", sync())
    HealthConnectStandIn.records += steps(Instant.ofEpochMilli(prefs.lastRun), 3)
    // The second window includes lastRun itself yet not the 6-day-old record, which is not sent
    // again.
    assertEquals("1 values sent", sync())
    assertEquals(3.0, metrics(1).getJSONObject(0).getJSONArray("data").getJSONObject(0).getDouble("qty"), 0.0)
  }

  @Test fun failuresAreRecordedThenThrown() {
    ShadowServiceManager.setServiceAvailability("healthconnect", false)
    pair()
    // pair() has set a URL, so this failure comes from Health Connect alone.
    assertThrows(IllegalStateException::class.java) { sync() }
    assertEquals(false to "Health Connect is not available", prefs.lastOk to prefs.lastMessage)
    ShadowServiceManager.setServiceAvailability("healthconnect", true)

    prefs.url = ""
    assertEquals("No ingest URL set", assertThrows(IllegalStateException::class.java) { sync() }.message)
    assertEquals(false to "No ingest URL set", prefs.lastOk to prefs.lastMessage)

    pair()
    server.failure = 500
    assertEquals("HTTP 500", assertThrows(IOException::class.java) { sync() }.message)
    assertEquals(false to "HTTP 500", prefs.lastOk to prefs.lastMessage)
  }

  @Test fun scheduleSyncsInTheBackgroundUntilCancelled() {
    pair()
    Sync.schedule(context, true)
    val work = WorkManager.getInstance(context)
    val id = work.getWorkInfosForUniqueWork("zaldetec-sync").get().single().id
    WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
    // Polls for up to 250 × 20 ms, about 5 s, for the background post.
    repeat(250) { if (server.received.isEmpty()) Thread.sleep(20) }
    assertEquals(1, server.received["t0k3n"]!!.size)

    Sync.schedule(context, false)
    // Passing false cancels the same unique work rather than leaving it queued.
    assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(id).get()!!.state)
  }
}
