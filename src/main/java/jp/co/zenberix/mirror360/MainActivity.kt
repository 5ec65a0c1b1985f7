/*
 * Builds the hub screen. onCreate configures Manager and ProductManager, applies the stored sleep
 * setting and the device brightness, wires the buttons and both lists, starts AdMob and may show
 * the review popup. The settings row reports switch changes as a ManagerEvent on EventBus. onEvent
 * turns that event into a saved preference and a window flag through updateSleepFlag, and it is
 * only subscribed between onStart and onStop. When AdMob is not yet ready, the banner waits on
 * RxBus for ADMOB_INITIALIZED, and onDestroy drops that wait.
 */
package jp.co.zenberix.mirror360

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import io.reactivex.disposables.Disposable
import jp.co.zenberix.mirror360.common.ADMOB_INITIALIZED
import jp.co.zenberix.mirror360.common.Manager
import jp.co.zenberix.mirror360.common.ManagerEvent
import jp.co.zenberix.mirror360.common.ManagerEventStatus
import jp.co.zenberix.mirror360.common.ProductManager
import jp.co.zenberix.mirror360.common.RxBus
import jp.co.zenberix.mirror360.common.UserPreferencesManager
import jp.co.zenberix.mirror360.library.setListViewHeightBasedOnChildren
import jp.co.zenberix.mirror360.ui.ImageListAdapter
import jp.co.zenberix.mirror360.ui.ImageListData
import jp.co.zenberix.mirror360.ui.ListAdapter
import jp.co.zenberix.mirror360.ui.ListData
import jp.co.zenberix.util.pr
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Main screen: the hub that every other screen returns to.
 */
class MainActivity : AppCompatActivity() {
    var isFirstAppear = true
    var prefs = UserPreferencesManager(this)
    private var admobDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pr()
        // Takes the brightness snapshot before any screen changes it.
        Manager.configure(this)
        ProductManager.getInstance().configure(this)

        // Applies the saved sleep choice before any view exists, so the window flag already
        // matches the switch that the settings row will show.
        updateSleepFlag()

        // Relies on configure above having run, since currentDeviceBrightness is the value it
        // recorded.
        Manager.setDisplayBrightness(this, Manager.currentDeviceBrightness)

        initView()
        Manager.showReviewPopup(this)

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

    override fun onStart() {
        super.onStart()
        pr()
        // Pairs with the unregister in onStop. EventBus rejects registering the same subscriber
        // twice, so each onStart needs the matching onStop before the next one. A ManagerEvent
        // posted while this screen is stopped is not seen here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        pr()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        pr()
        // Ends a banner wait that never got ADMOB_INITIALIZED, so the RxBus subscription stops
        // holding this screen's AdView.
        admobDisposable?.dispose()
    }

    fun initView() {
        pr()
        findViewById<Button>(R.id.mirror3DButton).setOnClickListener {
            startActivity(Intent(this, Mirror3DActivity::class.java))
            overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle)
        }
        findViewById<Button>(R.id.donateButton).setOnClickListener {
            startActivity(Intent(this, DonateActivity::class.java))
        }
        findViewById<Button>(R.id.privacyPolicyButton).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
        findViewById<Button>(R.id.shareButton).setOnClickListener {
            Manager.showAppSharePopup(this)
        }

        // 設定
        val settingsListView = findViewById<ListView>(R.id.settingsListView)
        // A single row keyed "sleep", seeded with the stored value so the switch opens in the
        // saved state.
        settingsListView.adapter = ListAdapter(this, mutableListOf(
            ListData(getString(R.string.setting_sleep), 0, "sleep", prefs.booleanIsSleep)))
        // Must run after the adapter is set, because the height comes from measuring the adapter's
        // rows. An empty adapter yields a height of 0.
        setListViewHeightBasedOnChildren(settingsListView)

        // おすすめアプリ
        val osusumeListView = findViewById<ListView>(R.id.osusumeListView)
        osusumeListView.adapter = ImageListAdapter(this, mutableListOf(
            ImageListData(getString(R.string.osusume_app_1_name), getString(R.string.osusume_app_1_description), R.drawable.osusume_app_1),
            ImageListData(getString(R.string.osusume_app_2_name), getString(R.string.osusume_app_2_description), R.drawable.osusume_app_2)))
        // Only positions 0 and 1 open a link. Any other position does nothing, because the when
        // has no else branch.
        osusumeListView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> Manager.openURLByWeb(this, BuildConfig.OSUSUME_APP_LINK_1)
                1 -> Manager.openURLByWeb(this, BuildConfig.OSUSUME_APP_LINK_2)
            }
        }
        setListViewHeightBasedOnChildren(osusumeListView)

        initAdMob()
    }

    /**
     * The banner loads at once when AdMob is already initialized, else when ADMOB_INITIALIZED
     * arrives on RxBus.
     */
    fun initAdMob() {
        pr()
        // The callback sets the shared flag before sending the event. A later initAdMob call, such
        // as one from a new MainActivity, then takes the direct loadAd branch below.
        MobileAds.initialize(this) {
            Manager.isAdmobInitialized = true
            RxBus.instance.send(ADMOB_INITIALIZED)
        }
        val adView = findViewById<AdView>(R.id.adView)
        adView.adUnitId = BuildConfig.ADMOB_UNIT_1_ID
        adView.setAdSize(AdSize.BANNER)
        adView.adListener = AdMobListener()
        if (Manager.isAdmobInitialized) {
            adView.loadAd(AdRequest.Builder().build())
        } else {
            // Disposes itself on the first ADMOB_INITIALIZED, so the banner loads only once. Any
            // other RxBus event is ignored.
            admobDisposable = RxBus.instance.toObservable().subscribe { event ->
                if (event == ADMOB_INITIALIZED) {
                    admobDisposable?.dispose()
                    adView.loadAd(AdRequest.Builder().build())
                }
            }
        }
    }

    /**
     * Runs on the main thread because updateSleepFlag changes window flags.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ManagerEvent) {
        when (event.status) {
            ManagerEventStatus.SLEEP -> {
                pr("event::SLEEP " + event.value)
                // String.toBoolean gives true only for "true" in any letter case, so every other
                // value saves false. The commit comes before updateSleepFlag, which reads the flag
                // back from prefs.
                prefs.setBooleanIsSleep(event.value.toBoolean())
                prefs.commit()
                updateSleepFlag()
            }
        }
    }

    private fun updateSleepFlag() {
        if (prefs.booleanIsSleep) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)//スリープ許可
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)//スリープ禁止
        }
    }
}
