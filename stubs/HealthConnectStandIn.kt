// Stand-in for Health Connect, a system service that Robolectric lacks (not the real one).
// install() registers the "healthconnect" service, so the library finds Health Connect available;
// the shadow answers readRecords from the records that the run puts in; answerSheet() plays the
// system's permission sheet, granting what the user allows the way the platform records it.
package app.zaldetec.android.stubs

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.os.Binder
import android.os.OutcomeReceiver
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

@Implements(value = HealthConnectManager::class, minSdk = 34, isInAndroidSdk = false)
class HealthConnectStandIn {

  @Implementation
  fun <T : Record> readRecords(
    request: ReadRecordsRequest<T>,
    executor: Executor,
    receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
  ) {
    // Only filter requests with an instant time range work here; Health Connect also takes
    // requests by record ids and by local-time ranges.
    val range = (request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter as TimeInstantRangeFilter
    val found = records.filterIsInstance(request.recordType).filter {
      val time = if (it is IntervalRecord) it.startTime else (it as InstantRecord).time
      (range.startTime == null || time >= range.startTime) && (range.endTime == null || time < range.endTime)
    }
    // Every match comes back in one page, in insertion order, with -1 as the next-page token. The
    // data-origin filter, page size and sort order that the platform applies are ignored.
    executor.execute { receiver.onResult(ReadRecordsResponse(found, -1L)) }
  }

  companion object {
    /** What Health Connect holds on this device. */
    val records = mutableListOf<Record>()

    fun install() {
      records.clear()
      val service = Proxy.newProxyInstance(IHealthConnectService::class.java.classLoader, arrayOf(IHealthConnectService::class.java)) { _, method, _ ->
        if (method.name == "asBinder") Binder() else null
      } as IHealthConnectService
      ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, service)
    }

    /** Grants the permissions among those the app's manifest requests. */
    fun grant(context: Context, permissions: Collection<String>) {
      val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
      info.requestedPermissions!!.forEachIndexed { i, name ->
        if (name in permissions) info.requestedPermissionsFlags!![i] = info.requestedPermissionsFlags!![i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
      }
      shadowOf(context.applicationContext as android.app.Application).grantPermissions(*permissions.toTypedArray())
    }

    /** The user answers the open permission sheet, allowing [allowed] and denying the rest. */
    fun answerSheet(activity: Activity, allowed: Collection<String>) {
      val request = shadowOf(activity).lastRequestedPermission
      grant(activity, allowed)
      val results = request.requestedPermissions.map { if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
    }
  }
}
