/*
 * Donation screen whose button starts a purchase of DONATE_1_SKU through ProductManager. The
 * button label shows the price from the cached product details; if there are none, an alert
 * appears and confirming it leaves the screen. The purchase result comes back as a
 * ProductManagerEvent over EventBus. This activity is registered only between onStart and onStop,
 * so it receives results only while started. A purchase opens DonateCompleteActivity with a
 * seconds timestamp, while a failure or cancel logs an analytics event and returns to
 * MainActivity.
 */
package jp.co.zenberix.mirror360

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import jp.co.zenberix.mirror360.common.DONATE_1_SKU
import jp.co.zenberix.mirror360.common.FIREBASE_EVENT_DONATE_FAILED
import jp.co.zenberix.mirror360.common.FIREBASE_EVENT_DONATE_SUCCESS
import jp.co.zenberix.mirror360.common.Manager
import jp.co.zenberix.mirror360.common.ProductManager
import jp.co.zenberix.mirror360.common.ProductManagerEvent
import jp.co.zenberix.mirror360.common.ProductManagerEventStatus
import jp.co.zenberix.mirror360.common.UserPreferencesManager
import jp.co.zenberix.util.pr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DonateActivity : AppCompatActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    var prefs = UserPreferencesManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donate)
        pr()
        // The screen stays on unless the sleep preference is set.
        if (prefs.getBooleanIsSleep()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The brightness Manager holds is applied again each time this screen is created.
        Manager.setDisplayBrightness(this, Manager.currentDeviceBrightness)

        initView()
        isFirstAppear = false
    }

    override fun onPause() {
        super.onPause()
        pr()
    }

    override fun onResume() {
        super.onResume()
        pr()
    }

    override fun onBackPressed() {
        pr()
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        pr()
        // This pairs with unregister in onStop, so ProductManagerEvent delivery stops once the
        // activity is no longer visible.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        pr()
        EventBus.getDefault().unregister(this)
    }

    fun initView() {
        pr()
        findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            close()
        }

        findViewById<Button>(R.id.donateButton).setOnClickListener{
            ProductManager.getInstance().purchase(this, DONATE_1_SKU)
        }

        // If the details are null or empty, the else branch runs instead, and the label keeps its
        // layout text.
        if (ProductManager.getInstance().skuDetails != null && !ProductManager.getInstance().skuDetails!!.isEmpty()) {
            for (details in ProductManager.getInstance().skuDetails!!) {
                val price = details.price
                // Only the entry for DONATE_1_SKU relabels the button. For example, price "$1.00"
                // becomes "$1.00" plus a space and the donate string.
                if (details.sku == DONATE_1_SKU) {
                    findViewById<Button>(R.id.donateButton).text = price + " " + getString(R.string.donate)
                }
            }
        } else {
            GlobalScope.launch(Dispatchers.Main){
                // The alert result is waited for inside this main-thread coroutine, and the screen
                // is left only when the result is true.
                val result = Manager.simpleAlertCoroutine(this@DonateActivity, "お知らせ", "商品アイテムの情報取得に失敗しました。お手数ですがしばらく経ってから再度アクセスしてください。")
                if (result){
                    close()
                }
            }
        }
    }

    fun close() {
        // This opens MainActivity with a new Intent; the same path serves the close button,
        // failure, cancel and the alert.
        startActivity(Intent(this, MainActivity::class.java))
    }

    var isFirstAppear = true

    fun purchasedComplete() {
        // Milliseconds become whole seconds cut to Int. For example, 1700000000123 ms gives
        // 1700000000.
        val donateTimeStamp: Int = (System.currentTimeMillis() / 1000L).toInt()
        val intent = Intent(this, DonateCompleteActivity::class.java)
        // The extra key must match the one DonateCompleteActivity reads, or that screen falls back
        // to its own current time.
        intent.putExtra("DonateTimeStamp", donateTimeStamp)
        startActivity(intent)
    }

    /**
     * Delivery on the main thread lets the handler start activities directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ProductManagerEvent) {
        // FAILED and CANCEL both log the same failed event, and any other status is ignored.
        when (event.status) {
            ProductManagerEventStatus.PURCHASED -> {
                pr("event::PURCHASED")
                firebaseAnalytics.logEvent(FIREBASE_EVENT_DONATE_SUCCESS, null)
                purchasedComplete()
            }
            ProductManagerEventStatus.FAILED -> {
                pr("event::FAILED")
                firebaseAnalytics.logEvent(FIREBASE_EVENT_DONATE_FAILED, null)
                close()
            }
            ProductManagerEventStatus.CANCEL -> {
                pr("event::CANCEL")
                firebaseAnalytics.logEvent(FIREBASE_EVENT_DONATE_FAILED, null)
                close()
            }
            else -> {
            }
        }
    }
}
