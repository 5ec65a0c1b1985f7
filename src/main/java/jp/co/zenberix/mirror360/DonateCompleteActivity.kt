/*
 * Post-donation screen that loads DONATE_URL into a WebView with JavaScript on and caching off.
 * The query string carries the app name, app version, OS, OS version, key id, donation timestamp
 * and language. Page alert() calls are shown as native alerts. The page can call
 * AndroidFunction.dclose() to return to MainActivity, and the close button and back press do the
 * same.
 */
package jp.co.zenberix.mirror360

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import jp.co.zenberix.mirror360.common.DONATE_URL
import jp.co.zenberix.mirror360.common.Manager
import jp.co.zenberix.mirror360.common.UserPreferencesManager
import jp.co.zenberix.util.pr

//ドネート完了画面
class DonateCompleteActivity : AppCompatActivity() {

    var donateTimeStamp = 0
    var prefs = UserPreferencesManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donate_complete)
        pr()
        if (prefs.getBooleanIsSleep()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        Manager.setDisplayBrightness(this, Manager.currentDeviceBrightness)
        // The timestamp comes from DonateActivity; when the extra is missing, the current time in
        // seconds is used instead.
        donateTimeStamp = intent.getIntExtra("DonateTimeStamp", (System.currentTimeMillis() / 1000L).toInt())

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

    /**
     * super is not called, so back always goes through close to MainActivity.
     */
    override fun onBackPressed() {
        pr()
        close()
    }

    fun initView() {
        pr()
        WebView.setWebContentsDebuggingEnabled(false)
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_NO_CACHE
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        // Parameters are joined in a fixed order. For example, timestamp 1700000000 appears as
        // "&timestamp=1700000000" after key_id.
        val uri: String = DONATE_URL + "?app_name=mirror360" + "&app=" +
                Manager.appVersion + "&os=2" + "&os_version=" + Manager.systemVersion + "&key_id=" + Manager.getKeyID(this) + "&timestamp=" + donateTimeStamp + "&lang=" + Manager.systemLanguage
        findViewById<WebView>(R.id.webView).loadUrl(uri)
        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            // Returning true marks the alert as handled here. cancel() then resolves the page's
            // pending alert so its script continues. A null message shows nothing.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                message?.let { Manager.simpleAlert(this@DonateCompleteActivity, "", it) }
                result?.cancel()
                return true
            }
        }
        // The page can call only the @JavascriptInterface methods of this object, under the name
        // AndroidFunction.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(JavaScript(this), "AndroidFunction")

        findViewById<ImageView>(R.id.helpCloseButton).setOnClickListener {
            close()
        }
    }

    fun close() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    var isFirstAppear = true

    class JavaScript(private var activity: DonateCompleteActivity) {
        /**
         * Called from page script, this reaches the activity reference the object was built with.
         */
        @JavascriptInterface
        fun dclose() {
            activity.close()
        }
    }
}
