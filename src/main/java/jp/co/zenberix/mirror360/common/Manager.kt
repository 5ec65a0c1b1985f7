/*
 * Process-wide singleton that runs one-time startup work and offers shared helpers for intents,
 * dialogs, unit conversion and cached device facts. configure is the entry point: on its first
 * call it ensures a stored key ID, records the window brightness, starts Adjust and AppLovin, and
 * migrates stored preferences by comparing the stored app version. Adjust setup registers
 * lifecycle callbacks on Global.instance, so the Application must already be created before any
 * activity calls configure. Preference state goes through UserPreferencesManager, while flags and
 * cached strings live in this object and last only as long as the process.
 */
package jp.co.zenberix.mirror360.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.applovin.sdk.AppLovinSdk
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.co.zenberix.mirror360.BuildConfig
import jp.co.zenberix.mirror360.R
import jp.co.zenberix.util.Version
import jp.co.zenberix.util.pr
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object Manager {
    /**
     * Guards configure. It is set only after every step succeeds, so if a step throws, the next
     * call repeats all of them.
     */
    var isConfigured: Boolean = false
    var isAdmobInitialized: Boolean = false
    /**
     * Captured once in configure, before any call to setDisplayBrightness, so it holds the
     * window's value from startup; a negative value means the window follows the system setting.
     */
    var currentDeviceBrightness: Float = 0F
    var cameraHardwareOrientation: Int = 0
    var isSendCameraInfo: Boolean = true
    /**
     * Set by the first showReviewPopup call, so the review counter advances at most once per
     * process.
     */
    var isCheckedShowReviewPopup: Boolean = false

    /**
     * Does nothing after a successful run. getKeyID runs first so that a key ID is stored before
     * any SDK starts.
     */
    fun configure(activity: Activity) {
        if (!isConfigured) {
            pr()
            getKeyID(activity)
            currentDeviceBrightness = activity.window.attributes.screenBrightness
            pr("currentDeviceBrightness::$currentDeviceBrightness")
            initAdjust(activity)
            AppLovinSdk.initializeSdk(activity)
            updateUserPreferences(activity)
            isConfigured = true
        }
    }

    /**
     * Uses the production environment. Each call registers another set of lifecycle callbacks, so
     * the guard in configure is what keeps this to a single registration.
     */
    fun initAdjust(activity: Activity) {
        val adjustConfig = AdjustConfig(activity, ADJ_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION)
        adjustConfig.setAppSecret(
            ADJ_SECRET_ID,
            ADJ_SECRET_INFO_1,
            ADJ_SECRET_INFO_2,
            ADJ_SECRET_INFO_3,
            ADJ_SECRET_INFO_4
        )
        Adjust.onCreate(adjustConfig)
        Global.instance.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    /**
     * Forwards only resume and pause to Adjust, for every activity in the process; the other
     * callbacks are intentionally empty.
     */
    class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) = Adjust.onResume()

        override fun onActivityPaused(activity: Activity) = Adjust.onPause()

        override fun onActivityStarted(activity: Activity) { }
        override fun onActivityDestroyed(activity: Activity) { }
        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) { }
        override fun onActivityStopped(activity: Activity) { }
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) { }
    }

    /**
     * Runs one-time migrations keyed on the last version stored. Each block fires only when
     * compareTo returns exactly 1 for the threshold against the stored version. The final block
     * stores the running version, so later launches skip work that has already been done.
     */
    fun updateUserPreferences(activity: Activity) {
        pr()
        val sharedPreference = UserPreferencesManager(activity)

        val appVersion = Version(BuildConfig.VERSION_NAME)
        var currentVersion = Version("0.0.0")
        // A missing stored version is treated as 0.0.0, so a fresh install goes through the same
        // path as an upgrade from the oldest version.
        if (sharedPreference.getAppVersion() != null) currentVersion = Version(sharedPreference.getAppVersion()!!)
        pr("appVersion:" + appVersion.version)
        pr("currentVersion:" + currentVersion.version)

        var compare = Version("1.0.0").compareTo(currentVersion)
        if (compare == 1) {
            pr("update: 1.0.0")
            sharedPreference.setBooleanIsFirstShowHelpView(true)
        }

        compare = Version("1.10.1").compareTo(currentVersion)
        if (compare == 1) {
            pr("update: 1.10.1")
            sharedPreference.setBooleanIsSleep(true)
        }

        // On a version change the review counter and the hide flag are reset, so the review prompt
        // cycle starts over for each new version.
        compare = appVersion.compareTo(currentVersion)
        if (compare == 1) {
            pr("app update: " + currentVersion.version + " -> " + appVersion.version)
            sharedPreference.setReviewPopupCounter(0)
            sharedPreference.setBooleanIsHideReviewPopup(false)
            sharedPreference.setAppVersion(appVersion.version)
            sharedPreference.commit()
        }
    }

    /**
     * The cached getters below treat an empty string as "not yet computed", so a source that
     * yields an empty value is read again on each access.
     */
    private var _appVersion: String = ""
    val appVersion: String
        get() {
            if (_appVersion.isNotEmpty()) return _appVersion
            val version = Version(BuildConfig.VERSION_NAME)
            _appVersion = version.version
            return _appVersion
        }

    private var _systemLanguage: String = ""
    val systemLanguage: String
        get() {
            if (_systemLanguage.isNotEmpty()) return _systemLanguage
            val current = Locale.getDefault()
            val language = current.language
            _systemLanguage = language
            return language
        }

    private var _appBundleVersion: String = ""
    val appBundleVersion: String
        get() {
            if (_appBundleVersion.isNotEmpty()) return _appBundleVersion
            val bundleVersion = BuildConfig.VERSION_CODE.toString()
            _appBundleVersion = bundleVersion
            return bundleVersion
        }

    private var _systemVersion: String = ""
    val systemVersion: String
        get() {
            if (_systemVersion.isNotEmpty()) return _systemVersion
            val version = Build.VERSION.RELEASE
            _systemVersion = version
            return version
        }

    /**
     * Tries the Play Store app through the market scheme first; if no activity can handle that, it
     * opens the web store page instead.
     */
    fun openAppReviewPage(activity: Activity, storeID: String = BuildConfig.APPLICATION_ID) {
        pr()
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$storeID")))
        } catch (anfe: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$storeID")))
        }
    }

    /**
     * Any failure is logged and swallowed, whether from a URL that cannot be parsed or from no app
     * handling it.
     */
    fun openURLByWeb(activity: Activity, url: String) {
        pr()
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            pr(e.message)
        }
    }

    /**
     * The share link is appended directly after the body text with no separator. The chooser asks
     * the user for a target app every time.
     */
    fun showAppSharePopup(activity: Activity) {
        pr()
        val chooserTitle = activity.getString(R.string.app_share_popup_title)
        val mailSubject = activity.getString(R.string.app_share_popup_subject)
        val mailBody = activity.getString(R.string.app_share_popup_message)
        val message = mailBody + "https://app.adjust.com/pm65sfd"
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, mailSubject)
            putExtra(Intent.EXTRA_TEXT, message)
        }
        val chooser = Intent.createChooser(intent, chooserTitle)

        try {
            activity.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            pr("startActivity失敗")
        }
    }

    /**
     * The read permission flag lets the receiving app open the content URI. Without a chooser, the
     * system decides how to resolve the target.
     */
    fun showPhotoSharePopup(activity: Activity, uri: Uri) {
        pr()
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "image/jpeg"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_STREAM, uri)
        }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            pr("startActivity失敗")
        }
    }

    /**
     * Counts at most one call per process across launches and shows the prompt when the count
     * reaches 10, 30, 50 and so on. For example, a stored 29 becomes 30, and (30 + 10) % 20 == 0
     * passes.
     */
    fun showReviewPopup(activity: Activity) {
        pr()
        val sharedPref = UserPreferencesManager(activity)
        if (!isCheckedShowReviewPopup) {
            // Once the user picks the positive or negative button, prompts stop until
            // updateUserPreferences clears the flag for a new version. The neutral button only
            // dismisses the dialog, so the prompt returns at the next multiple.
            if (!sharedPref.getBooleanIsHideReviewPopup()) {
                var reviewPopupCounter = sharedPref.getReviewPopupCounter()
                reviewPopupCounter++
                sharedPref.setReviewPopupCounter(reviewPopupCounter)
                sharedPref.commit()
                pr("reviewPopupCounter::$reviewPopupCounter")
                if (reviewPopupCounter == 10 || (reviewPopupCounter + 10) % 20 == 0) {
                    pr("showReviewPopup")
                    AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.review_popup_title))
                        .setMessage(activity.getString(R.string.review_popup_message))
                        .setPositiveButton(activity.getString(R.string.review_popup_positive_button)) { _, _ ->
                            sharedPref.setBooleanIsHideReviewPopup(true)
                            sharedPref.commit()
                            openAppReviewPage(activity)
                        }
                        .setNegativeButton(activity.getString(R.string.review_popup_negative_button)) { _, _ ->
                            sharedPref.setBooleanIsHideReviewPopup(true)
                            sharedPref.commit()
                        }
                        .setNeutralButton(activity.getString(R.string.review_popup_neutral_button)) { _, _ -> }
                        .show()
                }
            }
        }
        // Set even when the prompt is hidden or not due, so that later calls in the same process
        // do nothing.
        isCheckedShowReviewPopup = true
    }

    fun simpleAlert(activity: Activity, title: String, message: String) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setNeutralButton("OK") { _, _ -> }
            .show()
    }

    suspend fun simpleAlertCoroutine(activity: Activity, title: String, message: String): Boolean {
        // Resumes with true from the OK button, and with false when the dialog is cancelled by
        // back or a tap outside it.
        return suspendCoroutine { cont ->
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton("OK") { _, _ ->
                    cont.resume(true)
                }
                .setOnCancelListener { cont.resume(false) }
                .show()
        }
    }

    // 明るさ調整
    fun setDisplayBrightness(activity: Activity, brightness: Float) {
        // Writing the attributes back is what makes the window apply the change; editing the
        // returned object alone does not.
        pr(brightness)
        val layoutParams = activity.window.attributes
        layoutParams.screenBrightness = brightness
        activity.window.attributes = layoutParams
    }

    fun getScreenWidth(context: Context): Float {
        val displayMetrics = context.resources.displayMetrics
        return displayMetrics.widthPixels.toFloat()
    }

    fun getScreenHeight(context: Context): Float {
        val displayMetrics = context.resources.displayMetrics
        return displayMetrics.heightPixels.toFloat()
    }

    // sp -> px
    fun spToPx(sp: Float, context: Context): Int {
        // The sp unit follows the user's font scale as well as density, and toInt truncates the
        // result.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp, context.resources.displayMetrics).toInt()
    }

    /**
     * Truncates toward zero. For example, 100 px at density 2.625 gives 38.09, which becomes 38.
     */
    fun pxToDp(context: Context, px: Float): Int {
        val displayMetrics = context.resources.displayMetrics
        return (px / displayMetrics.density).toInt()
    }

    /**
     * Truncates toward zero. For example, 10 dp at density 2.625 gives 26.25, which becomes 26.
     */
    fun dpToPx(context: Context, dp: Int): Int {
        val displayMetrics = context.resources.displayMetrics
        return (dp * displayMetrics.density).toInt()
    }

    /**
     * In-memory copy so that preferences are read only on the first call per process.
     */
    private var _keyID: String = ""
    // Returns the cached or stored key ID, otherwise creates "<random 35 chars>_<yyyyMMddHHmmss>" and stores it
    fun getKeyID(activity: Activity): String {
        val sharedPref = UserPreferencesManager(activity)
        if (_keyID.isNotEmpty()) return _keyID
        // A stored empty string counts as absent and leads to a new ID being generated.
        if (sharedPref.getKeyID() != null) {
            if (sharedPref.getKeyID()!!.isNotEmpty()) {
                _keyID = sharedPref.getKeyID()!!
                pr(_keyID)
                return _keyID
            }
        }

        val date = Date()
        date.time = System.currentTimeMillis()
        // Uses the default locale and time zone and yields 14 digits, so the ID is always 35 + 1 +
        // 14 = 50 characters.
        val sdf = SimpleDateFormat("yyyyMMddHHmmss")
        _keyID = randomString(35) + "_" + sdf.format(date)

        sharedPref.setKeyID(_keyID)
        sharedPref.commit()
        return _keyID
    }

    private const val ALPHANUMERIC_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    /**
     * Uses SecureRandom, so IDs are hard to predict.
     */
    private val rnd = SecureRandom()
    fun randomString(len: Int): String {
        val sb = StringBuilder(len)
        for (i in 0 until len)
            // nextInt(62) picks a uniform index into the 62 digits and letters.
            sb.append(ALPHANUMERIC_CHARACTERS[rnd.nextInt(ALPHANUMERIC_CHARACTERS.length)])
        return sb.toString()
    }
}
