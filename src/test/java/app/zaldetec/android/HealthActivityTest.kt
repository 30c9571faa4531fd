/*
 * Checks the health sync settings screen through its Compose semantics. It covers the texts and
 * switch state shown, the URL field writing Prefs.url, and the switch scheduling or cancelling the
 * unique periodic work that Sync.schedule uses. It also covers a manual send reaching the test
 * server, the screen without Health Connect, and the setup deep link asking for permissions.
 */
package app.zaldetec.android

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.zaldetec.android.stubs.HealthConnectStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class HealthActivityTest : AppTest() {

  private fun start(intent: Intent? = null) = launch(HealthActivity::class.java, intent).get()

  /**
   * single fails unless the screen has exactly one toggleable node.
   */
  private fun HealthActivity.switch() = nodes().single { SemanticsProperties.ToggleableState in it.config }

  /**
   * A node counts as enabled when its config has no Disabled property.
   */
  private fun HealthActivity.enabled(text: String) = SemanticsProperties.Disabled !in node(text).config

  /**
   * Uses the same unique work name as Sync.WORK.
   */
  private fun syncState() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("zaldetec-sync").get().map { it.state }

  @Test fun theScreenShowsTheStepsAndItsState() {
    // Three of the five read permissions are granted, so the count text is formatted with 3 and 5.
    HealthConnectStandIn.grant(context, HealthReader.PERMISSIONS.take(3))
    val activity = start()
    val texts = activity.texts()
    listOf(R.string.intro, R.string.step1, R.string.step2, R.string.step3, R.string.battery_missing, R.string.never, R.string.perm_background)
      .forEach { assertTrue(activity.getString(it) in texts) }
    assertTrue(activity.getString(R.string.perm_count, 3, 5) in texts)
    assertEquals(ToggleableState.Off, activity.switch().config[SemanticsProperties.ToggleableState])

    activity.click(activity.getString(R.string.btn_allow_battery))
    // The battery button starts the system request to ignore battery optimizations.
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    activity.click("← ZaldeTec")
    assertTrue(activity.isFinishing)
  }

  @Test fun theUrlIsKeptAsTypedAndTheSwitchSchedulesOrCancels() {
    val activity = start()
    activity.type(activity.getString(R.string.url_label), "${server.address}/api/ingest/hae/t0k3n")
    // The URL is written to Prefs as typed, with no separate save step.
    assertEquals("${server.address}/api/ingest/hae/t0k3n", Prefs(context).url)
    assertTrue(activity.getString(R.string.configured) in activity.texts())

    activity.switch().config[SemanticsActions.OnClick].action!!()
    activity.settle()
    // Switching on enqueues one periodic request; switching off clears Prefs.auto and cancels the
    // request.
    assertEquals(listOf(WorkInfo.State.ENQUEUED), syncState())
    activity.switch().config[SemanticsActions.OnClick].action!!()
    activity.settle()
    assertEquals(false to listOf(WorkInfo.State.CANCELLED), Prefs(context).auto to syncState())
  }

  @Test fun sendNowPostsAndShowsTheLastRun() {
    val activity = start()
    // Send stays disabled until a URL is set.
    assertFalse(activity.enabled(activity.getString(R.string.send_now)))
    activity.type(activity.getString(R.string.url_label), "${server.address}/api/ingest/hae/t0k3n")
    activity.click(activity.getString(R.string.send_now))
    // The run sends a body with no values, and the server receives exactly one post under "t0k3n".
    activity.waitFor { activity.texts().any { it.endsWith(": 0 values sent") } }
    assertEquals(1, server.received["t0k3n"]!!.size)
    assertTrue(activity.enabled(activity.getString(R.string.send_now)))
  }

  @Test fun withoutHealthConnectItSaysSo() {
    // With the Health Connect service unavailable, the screen says so and offers no install
    // button. The send and permission buttons stay disabled even though a URL is set.
    ShadowServiceManager.setServiceAvailability("healthconnect", false)
    Prefs(context).url = "${server.address}/api/ingest/hae/t0k3n"
    val activity = start()
    assertTrue(activity.getString(R.string.hc_unsupported) in activity.texts())
    assertFalse(activity.getString(R.string.btn_install_health_connect) in activity.texts())
    assertFalse(activity.enabled(activity.getString(R.string.send_now)))
    assertFalse(activity.enabled(activity.getString(R.string.btn_allow_perms)))
  }

  @Test fun aLinkStartsTheSetupFlow() {
    // A plain launch requests no permission, while the setup link requests the five read
    // permissions plus background reading.
    assertNull(shadowOf(start()).lastRequestedPermission)
    val activity = start(Intent(Intent.ACTION_VIEW, Uri.parse("zaldetec://health/setup")))
    val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
    assertEquals(HealthReader.PERMISSIONS + "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND", asked)
  }
}
