/*
 * Robolectric tests for the hub screen and the pieces it uses: the splash-to-main launch, the
 * button targets, sharing, the sleep switch, settings row recycling, list heights, recommended
 * links, the AdMob banner and its failure logging, and the review popup counter. State is written
 * and read through fresh UserPreferencesManager instances on the application. Started screens are
 * read by popping nextStartedActivity.
 */
package jp.co.zenberix.mirror360

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import jp.co.zenberix.mirror360.common.Global
import jp.co.zenberix.mirror360.common.Manager
import jp.co.zenberix.mirror360.common.UserPreferencesManager
import jp.co.zenberix.mirror360.library.setListViewHeightBasedOnChildren
import jp.co.zenberix.mirror360.ui.ListAdapter
import jp.co.zenberix.mirror360.ui.ListData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A new manager on each read, so assertions see values that the activity has committed.
     */
    private val prefs get() = UserPreferencesManager(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = resetAppState()

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Kotlin's infix and binds tighter than !=, so this reads as (flags and FLAG_KEEP_SCREEN_ON)
     * != 0.
     */
    private fun keepsScreenOn(main: MainActivity) =
        main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun launcherLeadsToConfiguredMainScreen() {
        val app = RuntimeEnvironment.getApplication() as Global
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher intent opens SplashActivity, which must start MainActivity and finish
        // itself.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()

        assertTrue(Global.instance === app && Manager.isConfigured)
        assertEquals(Manager.getKeyID(main), prefs.keyID)
        // The stored app version is expected to be "2.0.0" once the main screen starts.
        assertEquals("2.0.0", prefs.appVersion)
        for (id in listOf(R.id.mirror3DButton, R.id.donateButton, R.id.privacyPolicyButton, R.id.shareButton)) {
            assertEquals(View.VISIBLE, main.findViewById<Button>(id).visibility)
        }
        val settings = main.findViewById<ListView>(R.id.settingsListView)
        assertEquals(1, settings.adapter.count)
        assertEquals(main.getString(R.string.setting_sleep),
            settings.getChildAt(0).findViewById<TextView>(R.id.titleTextView).text)
        // childCount counts laid-out row views, not adapter items, so 2 means both recommended
        // rows were laid out.
        assertEquals(2, main.findViewById<ListView>(R.id.osusumeListView).childCount)
    }

    @Test
    fun buttonsStartTheirScreens() {
        val main = startMain()
        // The share button is left out because it starts a chooser rather than a screen of the
        // app; its own test covers it.
        val expected = mapOf(R.id.mirror3DButton to Mirror3DActivity::class.java,
            R.id.donateButton to DonateActivity::class.java,
            R.id.privacyPolicyButton to PrivacyPolicyActivity::class.java)
        for ((button, screen) in expected) {
            main.findViewById<Button>(button).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun shareButtonOpensChooserWithTextSend() {
        val main = startMain()
        main.findViewById<Button>(R.id.shareButton).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(main.getString(R.string.app_share_popup_message)))
    }

    @Test
    fun sleepSwitchStoresSettingAndWindowFlag() {
        val main = startMain()
        // Sleep is allowed by default, so the keep-screen-on flag starts cleared.
        assertTrue(prefs.booleanIsSleep)
        assertFalse(keepsScreenOn(main))
        val switch = main.findViewById<ListView>(R.id.settingsListView).getChildAt(0).findViewById<Switch>(R.id.switchView)
        // The click travels as a ManagerEvent to onEvent, which is subscribed because setup()
        // already ran onStart.
        switch.performClick()
        assertFalse(prefs.booleanIsSleep)
        assertTrue(keepsScreenOn(main))
        switch.performClick()
        assertTrue(prefs.booleanIsSleep)
        assertFalse(keepsScreenOn(main))
    }

    @Test
    fun recycledSettingsRowShowsItsImageAndSwitchAndPostsNoSleep() {
        val main = startMain()
        val list = main.findViewById<ListView>(R.id.settingsListView)!!
        // Row a has drawable 0 and key "", while rows b and c have an image and the sleep key.
        val adapter = ListAdapter(main, mutableListOf(ListData("a", 0, "", false),
            ListData("b", R.drawable.brightness, "sleep", true), ListData("c", R.drawable.brightness, "sleep", false)))
        val row = adapter.getView(0, null, list)
        // Reuses the view from row a, so b's binding must make the image and switch visible again.
        adapter.getView(1, row, list)
        assertEquals(View.VISIBLE, row.findViewById<ImageView>(R.id.imageView).visibility)
        assertEquals(View.VISIBLE, row.findViewById<Switch>(R.id.switchView).visibility)
        adapter.getView(2, row, list)
        // Binding row c with value false into a reused switch must not post a sleep change, so the
        // stored value stays true.
        assertTrue(prefs.booleanIsSleep)
    }

    @Test
    fun emptyListGetsNoHeight() {
        val list = ListView(RuntimeEnvironment.getApplication())
        list.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100)
        list.adapter = ListAdapter(list.context, mutableListOf())
        setListViewHeightBasedOnChildren(list)
        // The height is reset from 100 to 0 when there are no rows to measure.
        assertEquals(0, list.layoutParams.height)
    }

    @Test
    fun recommendedRowsOpenTheirLinks() {
        val main = startMain()
        val list = main.findViewById<ListView>(R.id.osusumeListView)
        // withIndex pairs each link with its position, destructured as row and link.
        for ((row, link) in listOf(BuildConfig.OSUSUME_APP_LINK_1, BuildConfig.OSUSUME_APP_LINK_2).withIndex()) {
            list.performItemClick(list.getChildAt(row), row, row.toLong())
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(link), intent.data)
        }
    }

    @Test
    fun bannerLoadsOnceAdMobIsInitialized() {
        // Only create() runs here. That is enough to set up the banner, and the AdMob init
        // callback waits on the looper.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val adView = controller.get().findViewById<AdView>(R.id.adView)
        assertEquals(BuildConfig.ADMOB_UNIT_1_ID, adView.adUnitId)
        assertTrue(adView.adListener is AdMobListener)
        val codes = mutableListOf<Int>()
        // Swaps in a recording listener before idling, so the load attempt's outcome is captured.
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                codes.add(adError.code)
            }
        }
        // Idling runs the init callback. It sets the flag and sends ADMOB_INITIALIZED, and the
        // RxBus subscriber then loads the ad.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Manager.isAdmobInitialized)
        // Exactly one load is attempted in this environment, and it fails with the network error
        // code.
        assertEquals(listOf(AdRequest.ERROR_CODE_NETWORK_ERROR), codes)
    }

    @Test
    fun adFailuresOtherThanNetworkGoToCrashlytics() {
        // A network error is not reported to Crashlytics.
        AdMobListener().onAdFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, ""))
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").isEmpty())
        AdMobListener().onAdFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, ""))
        val logs = ShadowLog.getLogsForTag("FirebaseCrashlytics")
        // The no-fill error is logged with its numeric code, which is 3 for ERROR_CODE_NO_FILL,
        // followed by a throwable named sendAdMobError.
        assertEquals("onAdFailedToLoad: 3", logs[0].msg)
        assertEquals("sendAdMobError", logs[1].throwable.message)
    }

    @Test
    fun reviewDialogOnTenthLaunchAndPositiveOpensStore() {
        // With a counter of 9 for the current version, this launch counts as the tenth.
        prefs.setAppVersion("2.0.0").setReviewPopupCounter(9).commit()
        val main = startMain()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(main.getString(R.string.review_popup_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button opens the store page for this package and hides the popup from then
        // on.
        assertEquals(Uri.parse("market://details?id=jp.co.zenberix.mirror360"), shadowOf(main).nextStartedActivity.data)
        assertTrue(prefs.booleanIsHideReviewPopup)
    }

    @Test
    fun reviewCounterShowsAtTenAndThirtyAndStopsWhenHidden() {
        prefs.setAppVersion("2.0.0").commit()
        val main = startMain()
        // Simulates one launch: it clears the dialog shadow and the once-per-launch check, then
        // asks Manager again.
        fun launchShows(): Boolean {
            ShadowAlertDialog.reset()
            Manager.isCheckedShowReviewPopup = false
            Manager.showReviewPopup(main)
            return ShadowAlertDialog.getLatestAlertDialog() != null
        }
        // startMain was launch 1, so launches 2 to 30 are simulated here, and only the 10th and
        // 30th show the popup.
        val shown = (2..30).filter { launchShows() }
        assertEquals(listOf(10, 30), shown)
        // Negative hides it for good: the counter stops too.
        prefs.setReviewPopupCounter(49).commit()
        // With the counter set to 49, this launch counts as the 50th and shows the popup.
        assertTrue(launchShows())
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(launchShows())
        // The launch after the negative button would be the 51st, yet the counter stays at 50.
        assertEquals(50, prefs.reviewPopupCounter)
    }
}
