package jp.co.zenberix.mirror360

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStoreStandIn
import jp.co.zenberix.mirror360.common.Manager
import jp.co.zenberix.mirror360.common.ProductManager
import org.greenrobot.eventbus.EventBus

/**
 * Robolectric keeps singletons between tests; this puts back what a new process starts with:
 * Manager's flags and cached key ID, the ProductManager and EventBus instances, and an empty store.
 */
fun resetAppState() {
    Manager.isConfigured = false
    Manager.isAdmobInitialized = false
    Manager.isCheckedShowReviewPopup = false
    Manager::class.java.getDeclaredField("_keyID").apply { isAccessible = true }.set(Manager, "")
    ProductManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    PlayStoreStandIn.products.clear()
    PlayStoreStandIn.purchases.clear()
    PlayStoreStandIn.nextFlowResponseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
}
