/*
 * Collects five kinds of Health Connect records made after a given instant and lays them out as
 * one JSON body of named metrics, each a list of timestamped quantities. read first checks which
 * read permissions are granted. It then fetches every page of each granted type through the all
 * extension, maps each record to a time and a number, and metric formats those pairs. count totals
 * the points in such a body. The object holds no state beyond the permission set and the date
 * formatter.
 */
package app.zaldetec.android

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the synced record types from Health Connect and shapes them as the body that an
 * /api/ingest/hae/ endpoint takes (Health Auto Export's JSON).
 */
object HealthReader {

  /**
   * The read permissions for the five record types that read maps; a type missing from the granted
   * set yields an empty metric.
   */
  val PERMISSIONS: Set<String> = setOf(
    HealthPermission.getReadPermission(StepsRecord::class),
    HealthPermission.getReadPermission(HeartRateRecord::class),
    HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
    HealthPermission.getReadPermission(SleepSessionRecord::class),
    HealthPermission.getReadPermission(WeightRecord::class),
  )

  /**
   * Timestamps are written in the device's zone with a numeric offset, so each value keeps its
   * absolute instant.
   */
  private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z").withZone(ZoneId.systemDefault())

  /**
   * Every value recorded since [since] in the types the user allows, as
   * {"data":{"metrics":[{"name","units","data":[{"date","qty"}]}]}}.
   */
  suspend fun read(context: Context, since: Instant): JSONObject {
    val client = HealthConnectClient.getOrCreate(context)
    // Fetched once per read, so a permission granted partway through is only seen on the next
    // call.
    val granted = client.permissionController.getGrantedPermissions()
    val range = TimeRangeFilter.after(since)
    // Health Connect refuses to read a type without its permission.
    suspend fun <T : Record> all(type: KClass<T>) =
      if (HealthPermission.getReadPermission(type) in granted) client.all(type, range) else emptyList()
    // All five metrics are always present, in this order, and a denied or empty type gives
    // "data":[]. Heart rate gives one point per sample. Sleep is the session's length in whole
    // minutes divided by 60, so a 90-minute session gives 1.5.
    val metrics = JSONArray()
      .put(metric("step_count", "count", all(StepsRecord::class).map { it.startTime to it.count.toDouble() }))
      .put(metric("heart_rate", "count/min", all(HeartRateRecord::class).flatMap { r -> r.samples.map { it.time to it.beatsPerMinute.toDouble() } }))
      .put(metric("active_energy", "kcal", all(ActiveCaloriesBurnedRecord::class).map { it.startTime to it.energy.inKilocalories }))
      .put(metric("sleep_analysis", "hr", all(SleepSessionRecord::class).map { it.startTime to Duration.between(it.startTime, it.endTime).toMinutes() / 60.0 }))
      .put(metric("weight_body_mass", "kg", all(WeightRecord::class).map { it.time to it.weight.inKilograms }))
    return JSONObject().put("data", JSONObject().put("metrics", metrics))
  }

  /** The number of values in a body that [read] made. */
  fun count(body: JSONObject): Int {
    val metrics = body.getJSONObject("data").getJSONArray("metrics")
    // Sums the point counts across metrics. For example, three step records and two heart-rate
    // records of four samples each count 3 + 8 = 11.
    return (0 until metrics.length()).sumOf { metrics.getJSONObject(it).getJSONArray("data").length() }
  }

  /**
   * Follows page tokens until a response has none, appending each page so records keep the order
   * Health Connect returned them in.
   */
  private suspend fun <T : Record> HealthConnectClient.all(type: KClass<T>, range: TimeRangeFilter): List<T> {
    val records = mutableListOf<T>()
    var page: String? = null
    do {
      val response = readRecords(ReadRecordsRequest(type, range, pageToken = page))
      records += response.records
      page = response.pageToken
    } while (page != null)
    return records
  }

  /**
   * Builds one metric entry; each pair becomes {"date","qty"}, with the date formatted through
   * DATE.
   */
  private fun metric(name: String, units: String, points: List<Pair<Instant, Double>>) = JSONObject()
    .put("name", name)
    .put("units", units)
    .put("data", JSONArray(points.map { (time, qty) -> JSONObject().put("date", DATE.format(time)).put("qty", qty) }))
}
