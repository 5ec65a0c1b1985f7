/*
 * Robolectric tests for donating, the suspending alert helper, the purchase query at startup, the
 * thanks page and the privacy page. Billing answers are scripted through PlayStoreStandIn's
 * products, purchases and nextFlowResponseCode. Analytics calls are read back from ShadowLog under
 * the FirebaseAnalytics tag. Work posted to the main looper only runs when idle() is called, so
 * every flow idles before it asserts.
 */
package jp.co.zenberix.mirror360

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import java.util.Locale
import jp.co.zenberix.mirror360.common.DONATE_1_SKU
import jp.co.zenberix.mirror360.common.DONATE_URL
import jp.co.zenberix.mirror360.common.Manager
import jp.co.zenberix.mirror360.common.ProductManager
import jp.co.zenberix.mirror360.common.ProductManagerEvent
import jp.co.zenberix.mirror360.common.ProductManagerEventStatus
import jp.co.zenberix.mirror360.common.UserPreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DonateActivityTest {
    /**
     * Each read of this getter builds and sets up a fresh MainActivity. Tests copy it into a local
     * val when they need one instance throughout.
     */
    private val main get() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Before
    fun setUp() = resetAppState()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Tests compare exact lists, so any earlier analytics log would break them; that is why the
     * failure loop clears ShadowLog.
     */
    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /**
     * nextStartedActivity removes the intent it returns, so repeated calls see successive starts
     * rather than the same one.
     */
    private fun startedScreen(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    /**
     * Builds DonateActivity from the intent the donate button actually started, so the screen
     * receives what the app would send it.
     */
    private fun openDonate(): DonateActivity {
        val main = main
        main.findViewById<Button>(R.id.donateButton).performClick()
        return Robolectric.buildActivity(DonateActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Without this product, DonateActivity has no details to show and takes the alert path.
     */
    private fun addDonationProduct() = PlayStoreStandIn.products.add(SkuDetails(DONATE_1_SKU, "¥120", "寄付", "寄付 1"))

    @Test
    fun withoutProductDetailsAlertThenReturnsToMain() {
        // No product was added, so opening the screen raises the alert whose neutral button leads
        // back to MainActivity.
        val donate = openDonate()
        idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, startedScreen(donate))
    }

    @Test
    fun alertDismissedWithoutOkResumesItsCallerWithFalse() {
        val main = main
        var result: Boolean? = null
        // simpleAlertCoroutine suspends until the dialog closes. The launch runs on
        // Dispatchers.Main, so nothing happens until idle() drains the looper.
        GlobalScope.launch(Dispatchers.Main) { result = Manager.simpleAlertCoroutine(main, "お知らせ", "") }
        idle()
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle()
        assertEquals(false, result)
    }

    @Test
    fun purchaseIsConsumedLoggedAndOpensThanksPage() {
        addDonationProduct()
        val donate = openDonate()
        val button = donate.findViewById<Button>(R.id.donateButton)
        // The label is built as the price, a space, then the donate string, for example "¥120 "
        // followed by R.string.donate.
        assertEquals("¥120 " + donate.getString(R.string.donate), button.text)

        PlayStoreStandIn.nextFlowResponseCode = BillingResponseCode.OK
        button.performClick()
        idle()
        // After an OK flow the purchase has been consumed, exactly one success event is logged,
        // and the thanks screen carries a DonateTimeStamp extra.
        assertTrue(PlayStoreStandIn.purchases.isEmpty())
        assertEquals(listOf("logEvent: donate_success null"), analytics())
        val thanks = shadowOf(donate).nextStartedActivity
        assertEquals(DonateCompleteActivity::class.java.name, thanks.component!!.className)
        assertTrue(thanks.getIntExtra("DonateTimeStamp", 0) > 1_700_000_000)
    }

    @Test
    fun cancelledOrFailedFlowLogsFailureAndReturnsToMain() {
        addDonationProduct()
        val donate = openDonate()
        // A user cancel and unavailable billing go down the same path. Each round clears the log
        // and pops its own started intent, so the second round checks only itself.
        for (answer in listOf(BillingResponseCode.USER_CANCELED, BillingResponseCode.BILLING_UNAVAILABLE)) {
            ShadowLog.clear()
            PlayStoreStandIn.nextFlowResponseCode = answer
            donate.findViewById<Button>(R.id.donateButton).performClick()
            idle()
            assertEquals(listOf("logEvent: donate_failed null"), analytics())
            assertEquals(MainActivity::class.java.name, startedScreen(donate))
        }
    }

    class Recorder {
        val statuses = mutableListOf<ProductManagerEventStatus>()

        @Subscribe
        fun onEvent(event: ProductManagerEvent) {
            statuses.add(event.status)
        }
    }

    @Test
    fun purchaseQueryConsumesAPurchasedItemAndIgnoresNone() {
        val recorder = Recorder().also { EventBus.getDefault().register(it) }
        // The purchase exists before MainActivity starts, so the ProductManager configure in
        // onCreate finds it.
        PlayStoreStandIn.purchases.add(Purchase("left-from-last-run", Purchase.PurchaseState.PURCHASED))
        val main = main
        // The startup query posts one PURCHASED event and consumes the item.
        assertEquals(listOf(ProductManagerEventStatus.PURCHASED), recorder.statuses)
        assertTrue(PlayStoreStandIn.purchases.isEmpty())
        // A second configure, with the store now empty, must post nothing, so the list still holds
        // a single status.
        ProductManager.getInstance().configure(main)
        assertEquals(listOf(ProductManagerEventStatus.PURCHASED), recorder.statuses)
    }

    @Test
    fun thanksPageLoadsDonateUrlAndCloses() {
        // The extra 1_700_000_123 must come back unchanged as the timestamp parameter of the
        // loaded URL.
        val intent = Intent(RuntimeEnvironment.getApplication(), DonateCompleteActivity::class.java).putExtra("DonateTimeStamp", 1_700_000_123)
        val controller = Robolectric.buildActivity(DonateCompleteActivity::class.java, intent).setup()
        val thanks = controller.get()
        val webView = shadowOf(thanks.findViewById<WebView>(R.id.webView))
        val keyID = UserPreferencesManager(thanks).keyID
        assertEquals(DONATE_URL + "?app_name=mirror360&app=2.0.0&os=2&os_version=" + Build.VERSION.RELEASE +
            "&key_id=" + keyID + "&timestamp=1700000123&lang=" + Locale.getDefault().language, webView.lastLoadedUrl)

        // A JavaScript alert from the page is shown as a native dialog carrying the same message.
        webView.webChromeClient!!.onJsAlert(null, null, "ありがとう", null)
        assertEquals("ありがとう", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        (webView.getJavascriptInterface("AndroidFunction") as DonateCompleteActivity.JavaScript).dclose()
        // The JavaScript dclose, the close button and back each start MainActivity. startedScreen
        // pops an intent each time, so every assert checks a new start.
        assertEquals(MainActivity::class.java.name, startedScreen(thanks))
        thanks.findViewById<ImageView>(R.id.helpCloseButton).performClick()
        assertEquals(MainActivity::class.java.name, startedScreen(thanks))
        thanks.onBackPressed()
        assertEquals(MainActivity::class.java.name, startedScreen(thanks))
    }

    @Test
    fun privacyPageLoadsWithoutCacheAndCloses() {
        val main = main
        main.findViewById<Button>(R.id.privacyPolicyButton).performClick()
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val webView = privacy.findViewById<WebView>(R.id.webView)
        assertEquals("https://www.app-vendor.example/privacy.php", shadowOf(webView).lastLoadedUrl)
        // The privacy page must load with the WebView cache disabled.
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
        privacy.findViewById<ImageView>(R.id.helpCloseButton).performClick()
        assertEquals(MainActivity::class.java.name, startedScreen(privacy))
    }
}
