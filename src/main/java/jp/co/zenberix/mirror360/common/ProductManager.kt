/*
 * Wraps Google Play Billing for one-time in-app products behind one shared instance. configure
 * builds the client once, connects, and on a successful setup loads details for the ALL_SKU list
 * into skuDetails. purchase starts the billing flow for an SKU found in that list. New purchases
 * and the purchases query both feed checkPurchases, which consumes each purchased item and posts a
 * PURCHASED, CANCEL or FAILED event on the default EventBus. configure must run before purchase,
 * and purchase does nothing until skuDetails is loaded.
 */
package jp.co.zenberix.mirror360.common

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.querySkuDetails
import jp.co.zenberix.util.pr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class ProductManager {
    // TODO インスタンス共通化検討
    companion object {
        private var instance: ProductManager? = null

        /**
         * The first check skips the lock once the instance exists; the second check inside the
         * lock stops two racing callers from each creating one.
         */
        fun getInstance() =
                this.instance ?: synchronized(this) {
                    this.instance ?: ProductManager().also { this.instance = it }
                }
    }

    /**
     * Set just after startConnection is called, before setup finishes, so later configure calls
     * never rebuild or reconnect, even if that setup failed.
     */
    private var isConfigured = false
    /**
     * Assigned only in configure; calling purchase or querySkuDetails first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Stays null until the details query returns; purchase silently returns while it is null.
     */
    var skuDetails: List<SkuDetails>? = null

    /** 購入後処理  */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        checkPurchases(billingResult, purchases)
    }
    /** 購入状態更新処理  */
    private val purchasesResponseListener = PurchasesResponseListener { billingResult, purchases ->
        checkPurchases(billingResult, purchases)
    }
    /** billingResult確認処理  */
    private fun checkPurchases(billingResult: BillingResult, purchases: List<Purchase>?) {
        pr("billingResult.responseCode::" + billingResult.responseCode)
        // An OK code with a null list goes to failed(), while an OK code with an empty list posts
        // no event at all.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            var isPurchased = false
            for (purchase in purchases) {
                // Pending purchases neither set the flag nor get consumed.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    isPurchased = true
                }
                // runBlocking holds this thread until consumption ends, so every purchase is
                // consumed before the event is posted.
                runBlocking {
                    handlePurchase(purchase)
                }
            }
            // One event per batch: two purchased items plus one pending item still post a single
            // PURCHASED.
            if (isPurchased) purchased()
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            cancel()
        } else {
            // Handle any other error codes.
            failed()
        }
    }

    fun configure(activity: Activity) {
        if (!isConfigured) {
            billingClient = BillingClient
                    .newBuilder(activity)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build()
            // Setup is asynchronous, so product details load only after an OK result arrives in
            // the callback.
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        pr("startConnection:ready")
                        runBlocking {
                            querySkuDetails()
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // TODO Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    pr("onBillingServiceDisconnected")
                }
            })
            isConfigured = true
        }
        // Runs on every configure call, the first one included, so purchases still owned are
        // consumed and reported again.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener)
    }

    @Throws
    internal suspend fun querySkuDetails() {
        val skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
        skuDetailsParamsBuilder
                .setSkusList(ALL_SKU)
                .setType(BillingClient.SkuType.INAPP)
        pr(ALL_SKU)
        // The query runs on the IO dispatcher, and its list, which may be null, replaces the
        // previous skuDetails.
        val skuDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(skuDetailsParamsBuilder.build())
        }
        skuDetails = skuDetailsResult.skuDetailsList
        pr(skuDetails)
    }

    fun purchase(activity: Activity, sku: String) {
        // Details come from the list loaded by querySkuDetails().
        val details = skuDetails?.filter { it.sku == sku }?.firstOrNull()
                ?: return

        val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build()
        // This code only shows whether the flow launched; the outcome arrives later through
        // purchasesUpdatedListener.
        val responseCode = billingClient.launchBillingFlow(activity, flowParams).responseCode
        pr(responseCode)
    }

    @Throws
    private suspend fun handlePurchase(purchase: Purchase) {
        // Consuming lets the same product be bought again.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Consume the purchase so it can be bought again.
            val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            val consumeResult = withContext(Dispatchers.IO) {
                billingClient.consumePurchase(consumeParams)
            }
            pr("consumeResult::" + consumeResult.billingResult.responseCode)
        }
    }

    private fun purchased() {
        pr("purchased")
        EventBus.getDefault().post(ProductManagerEvent(ProductManagerEventStatus.PURCHASED))
    }

    private fun failed() {
        pr("failed")
        EventBus.getDefault().post(ProductManagerEvent(ProductManagerEventStatus.FAILED))
    }

    private fun cancel() {
        pr("cancel")
        EventBus.getDefault().post(ProductManagerEvent(ProductManagerEventStatus.CANCEL))
    }
}
