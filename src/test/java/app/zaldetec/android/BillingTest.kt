/*
 * Drives Billing through the page bridge of a MainActivity pointed at the test server, with
 * PlayBillingStandIn.paysNext and available switched per test. Each check reads the CustomEvent
 * script that was last evaluated on the WebView.
 */
package app.zaldetec.android

import app.zaldetec.android.stubs.PlayBillingStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BillingTest : AppTest() {

  private fun start(): MainActivity {
    Prefs(context).server = server.address
    // The page is reported as started at the server root before the bridge is used.
    return launch(MainActivity::class.java).get().also { it.pageStarts("${server.address}/") }
  }

  /** The detail of the last event that the page was sent, checked to be [name]. */
  private fun MainActivity.event(name: String): JSONObject {
    // Only the last script is kept, so this must be read right after the action that sends the
    // event.
    val script = shadowOf(webView()).lastEvaluatedJavascript
    assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent('$name',{detail:"))
    // Strips the CustomEvent wrapper to leave the detail object that Billing.event spliced in.
    return JSONObject(script.substringAfter("{detail:").removeSuffix("}))"))
  }

  /**
   * Expects two base plans in the shape productsJson builds, with monthly first.
   */
  @Test fun plansAreListed() {
    val plans = JSONArray(start().bridge.billingProducts())
    assertEquals("""{"plan":"monthly","price":"€4.99","period":"P1M"}""", plans.getJSONObject(0).toString())
    assertEquals(2, plans.length())
  }

  @Test fun aFlowEndsUnpaidUnlessPaidAndAPurchaseIsAcknowledged() {
    val activity = start()
    activity.bridge.subscribe("yearly")
    activity.settle()
    // Without paysNext the flow ends as cancelled, which report sends with ok false.
    assertEquals(false to "cancelled", activity.event("bl-native-purchase").let { it.getBoolean("ok") to it.getString("message") })

    PlayBillingStandIn.paysNext()
    activity.bridge.subscribe("yearly")
    activity.settle()
    val bought = activity.event("bl-native-purchase").getJSONArray("purchases").getJSONObject(0)
    assertEquals("""["zaldetec_premium"]""", bought.getJSONArray("products").toString())
    // The owned record is acknowledged, as report does for a completed purchase.
    assertTrue(PlayBillingStandIn.owned.single().getBoolean("acknowledged"))

    activity.bridge.restorePurchase()
    activity.settle()
    // Restore returns the same purchase token that the flow reported.
    assertEquals(bought.getString("token"), activity.event("bl-native-restore").getJSONArray("purchases").getJSONObject(0).getString("token"))
  }

  @Test fun restoreReportsNothingOwnedByDefault() {
    val activity = start()
    activity.bridge.restorePurchase()
    activity.settle()
    // With nothing owned, the restore still succeeds, with an empty purchases array.
    assertEquals("""{"ok":true,"message":"ok","purchases":[]}""", activity.event("bl-native-restore").toString())
  }

  @Test fun anUnknownPlanOrNoBillingIsAnError() {
    val activity = start()
    activity.bridge.subscribe("weekly")
    activity.settle()
    assertEquals("Unknown plan: weekly", activity.event("bl-native-purchase").getString("message"))

    // With billing unavailable, a fresh activity never loads product. The plan list is therefore
    // "[]", and subscribe fails before any flow starts.
    PlayBillingStandIn.available = false
    val offline = start()
    assertEquals("[]", offline.bridge.billingProducts())
    offline.bridge.subscribe("monthly")
    offline.settle()
    assertEquals("""{"ok":false,"message":"Billing is not available","purchases":[]}""", offline.event("bl-native-purchase").toString())
  }
}
