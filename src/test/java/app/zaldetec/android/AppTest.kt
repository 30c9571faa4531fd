/*
 * Base class for the Robolectric UI tests. Before each test it creates a ZaldeTecServer, calls
 * HealthConnectStandIn.install and PlayBillingStandIn.reset, and sets up a test WorkManager. After
 * each test it tears down every activity started through launch. The extension helpers find the
 * Compose root in an activity's window, list its merged semantics nodes and act on them by text.
 * settle pumps the main looper and layout so each action's effect is on screen before the next
 * check.
 */
package app.zaldetec.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.zaldetec.android.stubs.HealthConnectStandIn
import app.zaldetec.android.stubs.PlayBillingStandIn
import app.zaldetec.android.stubs.ZaldeTecServer
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts each test with the stand-ins in place, and reads and drives Compose screens as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

  val context: android.app.Application = RuntimeEnvironment.getApplication()
  lateinit var server: ZaldeTecServer

  @Before fun standIns() {
    server = ZaldeTecServer()
    HealthConnectStandIn.install()
    PlayBillingStandIn.reset()
    // A SynchronousExecutor makes enqueued work run inline on the enqueuing thread.
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
  }

  /**
   * Controllers from launch, kept so stop can tear down every activity a test started.
   */
  private val started = mutableListOf<ActivityController<*>>()

  fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(type, intent).setup().also { started += it; it.get().settle() }

  /** Compose's UI dispatcher outlives a test: it must be left with no frame pending. */
  @After fun stop() {
    started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    // Advancing the looper one second lets pending frames and callbacks run out before the next
    // test.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    server.close()
  }

  @OptIn(ExperimentalComposeUiApi::class)
  fun Activity.settle() = repeat(6) {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    root().measureAndLayoutForTest()
  }

  /** The first view in the activity's window that is a [type]. */
  private fun <V> Activity.find(type: Class<V>): V {
    // Searches depth-first in child order; the !! below throws if no view matches.
    fun search(v: View): V? = if (type.isInstance(v)) type.cast(v) else
      (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { search(g.getChildAt(it)) } }
    return search(window.decorView)!!
  }

  private fun Activity.root() = find(ViewRootForTest::class.java)

  /**
   * Semantics are merged, so text inside a clickable row appears on that row's node, which also
   * carries the click action.
   */
  fun Activity.nodes(): List<SemanticsNode> = root().semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

  fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

  fun Activity.texts(): List<String> = nodes().flatMap { it.texts() }

  /**
   * Returns the first node whose texts contain exactly this string; throws NoSuchElementException
   * when none does.
   */
  fun Activity.node(text: String) = nodes().first { text in it.texts() }

  fun Activity.click(text: String) {
    // Calls the node's click action directly, with no touch events.
    node(text).config[SemanticsActions.OnClick].action!!()
    settle()
  }

  /** Lets background work finish, settling the screen between looks, until [done]. */
  fun Activity.waitFor(done: () -> Boolean) {
    // Waits up to 250 rounds with a 20 ms sleep each, about five seconds of sleeping plus
    // settling, before failing.
    repeat(250) { settle(); if (done()) return; Thread.sleep(20) }
    throw AssertionError("timed out")
  }

  fun Activity.webView() = find(WebView::class.java)

  /** The WebView starts showing [url], as it tells its client. */
  fun Activity.pageStarts(url: String) = shadowOf(webView()).webViewClient.onPageStarted(webView(), url, null)

  fun Activity.type(label: String, value: String) {
    // Replaces the field's whole text through its SetText action.
    node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    settle()
  }
}
