/*
 * Calls MainActivity's JavaScript bridge directly, as its web page would, and checks what each
 * call leaves behind: Prefs values, the unique "zaldetec-sync" work, the recorded permission
 * sheet, started activities, saved files and the last script the WebView ran. Replies reach the
 * page only as window CustomEvents inside that script, so the tests read them from there. Every
 * test begins with start(), because the bridge answers only while the page in view is on the
 * stored server.
 */
package app.zaldetec.android

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.zaldetec.android.stubs.HealthConnectStandIn
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class NativeBridgeTest : AppTest() {

  /**
   * Its host is not the test server, so syncNowTellsThePageHowItWent points Prefs.url at the test
   * server instead.
   */
  private val pairing = "https://zaldetec.example.org/api/ingest/hae/t0k3n"

  private fun start(): MainActivity {
    Prefs(context).server = server.address
    return launch(MainActivity::class.java).get().also { it.pageStarts("${server.address}/") }
  }

  /**
   * Gives an empty string before any script has run, so the checks passed to waitFor stay false
   * instead of failing on null.
   */
  private fun MainActivity.script() = shadowOf(webView()).lastEvaluatedJavascript.orEmpty()

  /**
   * True only while a run waits in the queue; no work at all, or cancelled work, gives false.
   */
  private fun scheduled() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("zaldetec-sync").get()
    .any { it.state == WorkInfo.State.ENQUEUED }

  @Test fun versionAndHealthStatus() {
    val bridge = start().bridge
    assertEquals("1.0.0", bridge.version())
    val status = JSONObject(bridge.healthStatus())
    // A fresh install: Health Connect is reachable, no ingest URL is set, none of the 5
    // permissions are granted and automatic sync is off.
    assertEquals(listOf(true, false, 0, 5, false), listOf("available", "configured", "granted", "total", "auto").map { status.get(it) })
  }

  @Test fun pairingKeepsTheUrlSchedulesAndOpensThePermissionSheet() {
    val activity = start()
    activity.bridge.setIngestUrl(" $pairing ")
    val prefs = Prefs(context)
    assertEquals(pairing to true, prefs.url to prefs.auto)
    assertTrue(scheduled())
    val sheet = shadowOf(activity).lastRequestedPermission
    assertEquals(HealthReader.PERMISSIONS, sheet.requestedPermissions.toSet())

    HealthConnectStandIn.answerSheet(activity, HealthReader.PERMISSIONS)
    activity.settle()
    // The page hears the sheet's outcome as a 'bl-native-health' event. Stripping "{detail:" and
    // the closing "}))" leaves its JSON, here with all 5 granted, which matches healthStatus().
    assertTrue(activity.script().startsWith("window.dispatchEvent(new CustomEvent('bl-native-health',{detail:{"))
    assertEquals(5, JSONObject(activity.script().substringAfter("{detail:").removeSuffix("}))")).getInt("granted"))
    assertEquals(5, JSONObject(activity.bridge.healthStatus()).getInt("granted"))

    // Within a week a new pairing asks no more.
    activity.bridge.setIngestUrl("$pairing-2")
    // assertSame, not equals: any second request, even for the same permissions, would be a new
    // object.
    assertSame(sheet, shadowOf(activity).lastRequestedPermission)
  }

  @Test fun otherUrlsAndOtherSitesChangeNothing() {
    val activity = start()
    activity.bridge.setIngestUrl("http://zaldetec.example.org/api/ingest/hae/t0k3n")
    activity.bridge.setIngestUrl("https://zaldetec.example.org/api/other")
    activity.pageStarts("https://account.withings.com/oauth")
    activity.bridge.setIngestUrl(pairing)
    // Once the page is on another site, the bridge answers even version() with an empty string and
    // ignores the valid URL too.
    assertEquals("", activity.bridge.version())
    assertEquals("", Prefs(context).url)
    assertFalse(scheduled())
    assertNull(shadowOf(activity).lastRequestedPermission)
  }

  @Test fun syncNowTellsThePageHowItWent() {
    val activity = start()
    Prefs(context).url = "${server.address}/api/ingest/hae/t0k3n"
    activity.bridge.syncNow()
    // The sync runs off the main thread, so the test polls until its 'bl-native-sync' event has
    // been dispatched.
    activity.waitFor { "bl-native-sync" in activity.script() }
    assertTrue(activity.script().endsWith("{detail:{\"ok\":true,\"message\":\"0 values sent\"}}))"))
    // No records are held, yet one body still reaches the server, so an empty sync posts rather
    // than skipping.
    assertEquals(1, server.received["t0k3n"]!!.size)

    server.failure = 500
    activity.bridge.syncNow()
    // Waits on the failure text itself, since the earlier success event already contains
    // 'bl-native-sync'.
    activity.waitFor { "HTTP 500" in activity.script() }
    assertTrue(activity.script().endsWith("{detail:{\"ok\":false,\"message\":\"HTTP 500\"}}))"))
  }

  @Test fun openHealthAndChangeServer() {
    val activity = start()
    activity.bridge.openHealth()
    assertEquals(HealthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    activity.bridge.changeServer()
    activity.settle()
    assertTrue(activity.getString(R.string.server_intro) in activity.texts())
  }

  @Test fun saveFileKeepsSharesAndCopiesToDownloads() {
    val activity = start()

    activity.bridge.saveFile("a/b:c.txt", "text/plain", "not base64!")
    assertNull(shadowOf(activity).nextStartedActivity)

    activity.bridge.saveFile("a/b:c.txt", "text/plain", Base64.encodeToString("hello".toByteArray(), Base64.DEFAULT))
    // The slash and colon in the name become underscores, and the bytes land under
    // cacheDir/shared.
    assertEquals("hello", File(activity.cacheDir, "shared/a_b_c.txt").readText())
    val copy = shadowOf(activity.contentResolver).insertStatements.single()
    assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, copy.uri)
    assertEquals(listOf("a_b_c.txt", "Download"), listOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH).map { copy.contentValues.getAsString(it) })
    assertEquals(activity.getString(R.string.saved_downloads, "a_b_c.txt"), ShadowToast.getTextOfLatestToast())
    val chooser = shadowOf(activity).nextStartedActivity
    val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to share.action)
    assertEquals(Uri.parse("content://app.zaldetec.android.files/shared/a_b_c.txt"), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
  }
}
