/*
 * Wraps a Play Billing client for one subscription product and reports every outcome to the web
 * page through activity.js. start connects and loads the product's details into product, which
 * productsJson and subscribe then read; until that load succeeds, both behave as if billing were
 * absent. Results of a purchase flow arrive in onPurchasesUpdated, and restore queries the
 * subscriptions the account owns. Both paths go through report, which acknowledges completed
 * purchases before event turns the outcome into a page event.
 */
package app.zaldetec.android

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONArray
import org.json.JSONObject

/**
 * Play Billing for the ZaldeTec subscription and its base plans. Purchases, a cancelled flow and
 * errors reach the page as 'bl-native-purchase' and 'bl-native-restore' CustomEvents.
 */
class Billing(private val activity: MainActivity) : PurchasesUpdatedListener {

  /**
   * This instance is the purchases listener, so every flow's result comes back to
   * onPurchasesUpdated. Enabling pending purchases lets a purchase that is paid later arrive in
   * the PENDING state.
   */
  private val client = BillingClient.newBuilder(activity)
    .setListener(this)
    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
    .build()

  /**
   * Written on the billing callback thread when the details load, and read from whichever thread
   * calls productsJson or subscribe, hence volatile. It stays null if setup or the query fails.
   */
  @Volatile private var product: ProductDetails? = null

  /** Connects and loads the subscription's base plans. */
  fun start() = client.startConnection(object : BillingClientStateListener {
    override fun onBillingSetupFinished(result: BillingResult) {
      // On a failed setup nothing is queried, so product stays null.
      if (result.responseCode != BillingResponseCode.OK) return
      val query = QueryProductDetailsParams.Product.newBuilder().setProductId(PRODUCT).setProductType(ProductType.SUBS).build()
      client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(query)).build()) { r, details ->
        if (r.responseCode == BillingResponseCode.OK) product = details.firstOrNull()
      }
    }

    override fun onBillingServiceDisconnected() {}
  })

  /**
   * Keeps only offers without an offerId, which are the base plans themselves rather than
   * promotional offers on top of them. The result is empty while product is null.
   */
  private fun plans() = product?.subscriptionOfferDetails.orEmpty().filter { it.offerId == null }

  /** The base plans as [{"plan","price","period"}]; "[]" until they have loaded. */
  fun productsJson(): String = JSONArray(plans().map {
    // Pricing phases are listed in order, so the last is the phase that keeps recurring after any
    // introductory ones. For example, a monthly plan yields price "€4.99" and period "P1M".
    val phase = it.pricingPhases.pricingPhaseList.last()
    JSONObject().put("plan", it.basePlanId).put("price", phase.formattedPrice).put("period", phase.billingPeriod)
  }).toString()

  fun subscribe(plan: String) {
    // Both failures are reported at once as a failed purchase event with no purchases, and no flow
    // is launched.
    val details = product ?: return event("bl-native-purchase", false, "Billing is not available", emptyList())
    val offer = plans().find { it.basePlanId == plan } ?: return event("bl-native-purchase", false, "Unknown plan: $plan", emptyList())
    val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(
      BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).setOfferToken(offer.offerToken).build(),
    )).build()
    // The flow is launched on the UI thread, whatever thread subscribe is called from. A
    // successful launch's outcome arrives later through onPurchasesUpdated, so only a failed
    // launch is reported here.
    activity.runOnUiThread {
      val result = client.launchBillingFlow(activity, params)
      if (result.responseCode != BillingResponseCode.OK) report("bl-native-purchase", result, emptyList())
    }
  }

  /** Reports the subscriptions that the account owns. */
  fun restore() = client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()) { r, owned ->
    report("bl-native-restore", r, owned)
  }

  /**
   * A null purchase list, as with a cancelled flow, is reported as an empty one.
   */
  override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) =
    report("bl-native-purchase", result, purchases.orEmpty())

  /**
   * Turns a billing result into the detail of the named event. OK gives ok true and "ok", and
   * USER_CANCELED gives "cancelled". Any other code gives its debug message, or "Billing error 3"
   * for code 3 with an empty message.
   */
  private fun report(name: String, result: BillingResult, purchases: List<Purchase>) {
    // Play refunds a purchase that is not acknowledged within three days.
    purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }.forEach {
      // Only completed purchases that are not yet acknowledged are acknowledged here. Pending ones
      // wait until a later report sees them as PURCHASED.
      client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) {}
    }
    val message = when (result.responseCode) {
      BillingResponseCode.OK -> "ok"
      BillingResponseCode.USER_CANCELED -> "cancelled"
      else -> result.debugMessage.ifEmpty { "Billing error ${result.responseCode}" }
    }
    event(name, result.responseCode == BillingResponseCode.OK, message, purchases)
  }

  /**
   * Each purchase becomes its products, token and numeric purchaseState. The JSONObject's text is
   * a valid JavaScript object literal, so it is spliced straight into the script as the event's
   * detail.
   */
  private fun event(name: String, ok: Boolean, message: String, purchases: List<Purchase>) {
    val owned = JSONArray(purchases.map {
      JSONObject().put("products", JSONArray(it.products)).put("token", it.purchaseToken).put("state", it.purchaseState)
    })
    val detail = JSONObject().put("ok", ok).put("message", message).put("purchases", owned)
    activity.js("window.dispatchEvent(new CustomEvent('$name',{detail:$detail}))")
  }

  companion object {
    const val PRODUCT = "zaldetec_premium"
  }
}
