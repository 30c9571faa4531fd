// Stand-in for Google Play Billing, a store service that Robolectric lacks (not the real one).
// Its Builder shadow puts it in place of the client that BillingClient.newBuilder(...).build()
// returns: it connects, serves the subscription's base plans from its own table, owns nothing and ends every
// purchase flow unpaid, unless a test's own call to paysNext() lets the next flow end paid.
package app.zaldetec.android.stubs

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ExternalOfferAvailabilityListener
import com.android.billingclient.api.ExternalOfferInformationDialogListener
import com.android.billingclient.api.ExternalOfferReportingDetailsListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

class PlayBillingStandIn(private val listener: PurchasesUpdatedListener) : BillingClient() {

  private var connected = false

  override fun startConnection(listener: BillingClientStateListener) {
    connected = available
    listener.onBillingSetupFinished(result(if (available) BillingResponseCode.OK else BillingResponseCode.BILLING_UNAVAILABLE))
  }

  override fun isReady() = connected

  override fun getConnectionState() = if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED

  override fun endConnection() { connected = false }

  /**
   * Answers even before startConnection, where Play's client gives SERVICE_DISCONNECTED.
   */
  override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
    val ids = params.zza().map { (it as QueryProductDetailsParams.Product).zza() }
    listener.onProductDetailsResponse(result(BillingResponseCode.OK), CATALOG.filterKeys { it in ids }.map { (id, plans) -> details(id, plans) })
  }

  /**
   * No purchase screen is shown: the flow ends at once, cancelled unless paysNext() was called.
   */
  override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    val product = (params.zzh().single() as BillingFlowParams.ProductDetailsParams).zza().productId
    if (!paid) {
      listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
    } else {
      paid = false
      val purchase = JSONObject().put("productIds", JSONArray().put(product)).put("purchaseToken", UUID.randomUUID().toString())
        .put("purchaseState", 1).put("purchaseTime", System.currentTimeMillis()).put("acknowledged", false)
      owned += purchase
      // Purchases carry an empty signature, unlike Play's signed ones.
      listener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(Purchase(purchase.toString(), "")))
    }
    return result(BillingResponseCode.OK)
  }

  /**
   * Returns every owned purchase whatever product type the params ask for, whereas Play filters by
   * type.
   */
  override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
    listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned.map { Purchase(it.toString(), "") })

  override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
    val purchase = owned.find { it.getString("purchaseToken") == params.purchaseToken }
    purchase?.put("acknowledged", true)
    listener.onAcknowledgePurchaseResponse(result(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
  }

  // Not called by the app.
  override fun isFeatureSupported(feature: String) = unused()
  override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = unused()
  override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = unused()
  override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = unused()
  override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = unused()
  override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = unused()
  override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = unused()
  override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = unused()
  override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = unused()
  override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = unused()
  override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = unused()
  override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = unused()
  override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = unused()
  override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = unused()

  /**
   * These throw instead of answering through their listeners as Play's client does.
   */
  private fun unused(): Nothing = throw UnsupportedOperationException("not used by the app")

  /** Builds this stand-in, with the app's PurchasesUpdatedListener, instead of Play's client. */
  @Implements(BillingClient.Builder::class, isInAndroidSdk = false)
  class Builder {
    @field:RealObject lateinit var builder: BillingClient.Builder
    private var listener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
      this.listener = listener
      return builder
    }

    @Implementation
    fun build(): BillingClient = PlayBillingStandIn(listener!!)
  }

  companion object {
    /** The store's subscriptions: product id to base plans (plan id, price, billing period). */
    val CATALOG = mapOf("zaldetec_premium" to listOf(Triple("monthly", "€4.99", "P1M"), Triple("yearly", "€49.99", "P1Y")))

    var available = true
    private var paid = false

    /** The purchases this account owns, as Play's JSON. */
    val owned = mutableListOf<JSONObject>()

    /** Only a test's own call: the next purchase flow ends paid. */
    fun paysNext() { paid = true }

    fun reset() { available = true; paid = false; owned.clear() }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun details(id: String, plans: List<Triple<String, String, String>>): ProductDetails {
      val offers = JSONArray(plans.map { (plan, price, period) ->
        val phase = JSONObject().put("formattedPrice", price).put("priceCurrencyCode", "EUR").put("billingPeriod", period).put("recurrenceMode", 1)
        JSONObject().put("basePlanId", plan).put("offerIdToken", "$id/$plan").put("pricingPhases", JSONArray().put(phase))
      })
      val json = JSONObject().put("productId", id).put("type", "subs").put("title", id).put("subscriptionOfferDetails", offers)
      return ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json.toString())
    }
  }
}
