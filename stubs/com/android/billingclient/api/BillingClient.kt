// Stand-in for Google Play Billing (com.android.billingclient), which needs the Play Store. It holds
// only the members that ProductManager calls; the store behind it is PlayStoreStandIn below.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The store behind this stand-in. It answers unpaid: no products, no purchases, and a purchase flow
 * answered BILLING_UNAVAILABLE. Only a test's own call gives it products or sets the next flow's answer.
 */
object PlayStoreStandIn {
    val products = CopyOnWriteArrayList<SkuDetails>()
    val purchases = CopyOnWriteArrayList<Purchase>()
    /** OK answers the next flow with a purchase; it falls back to BILLING_UNAVAILABLE after each flow. */
    var nextFlowResponseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), PlayStoreStandIn.purchases.toList())
    }

    /**
     * Returns whether the flow could start, then reports the store's answer to the listener on the
     * main thread, as the store's screen would when it closes.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val code = PlayStoreStandIn.nextFlowResponseCode
        PlayStoreStandIn.nextFlowResponseCode = BillingResponseCode.BILLING_UNAVAILABLE
        var purchases: List<Purchase>? = null
        if (code == BillingResponseCode.OK) {
            val purchase = Purchase(UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED)
            PlayStoreStandIn.purchases.add(purchase)
            purchases = listOf(purchase)
        }
        Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(BillingResult(code), purchases) }
        return BillingResult(if (code == BillingResponseCode.BILLING_UNAVAILABLE) code else BillingResponseCode.OK)
    }
}

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    SkuDetailsResult(BillingResult(BillingClient.BillingResponseCode.OK),
        PlayStoreStandIn.products.filter { it.sku in params.skusList })

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    PlayStoreStandIn.purchases.removeAll { it.purchaseToken == params.purchaseToken }
    return ConsumeResult(BillingResult(BillingClient.BillingResponseCode.OK), params.purchaseToken)
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

class SkuDetails(val sku: String, val price: String, val title: String, val description: String)

class SkuDetailsParams(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skusList: List<String> = emptyList()
        private var skuType = ""
        fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }
        fun setType(skuType: String) = apply { this.skuType = skuType }
        fun build() = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class Purchase(val purchaseToken: String, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)
