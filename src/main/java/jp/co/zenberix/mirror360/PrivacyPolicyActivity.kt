/*
 * Shows the privacy policy page in a WebView, applies the same keep-screen-on preference and
 * brightness as the other screens, and returns to MainActivity from its close button.
 */
package jp.co.zenberix.mirror360

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import jp.co.zenberix.mirror360.common.Manager
import jp.co.zenberix.mirror360.common.UserPreferencesManager
import jp.co.zenberix.util.pr

class PrivacyPolicyActivity : AppCompatActivity() {
    var isFirstAppear = true
    var prefs = UserPreferencesManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        pr()

        // The stored sleep preference decides whether this window keeps the screen on.
        if (prefs.booleanIsSleep) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)//スリープ許可
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)//スリープ禁止
        }

        // Brightness is set per window, so it is re-applied here from the stored device value.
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

    /**
     * Calls super, so back finishes this screen and shows the activity beneath it.
     */
    override fun onBackPressed() {
        pr()

        super.onBackPressed()
    }

    fun initView() {
        pr()

        with(findViewById<WebView>(R.id.webView))
        {
            // Overview mode zooms the page out to fit the view width; LOAD_NO_CACHE fetches it
            // from the network each time instead of the cache.
            settings.setLoadWithOverviewMode(true)
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
            loadUrl("https://www.app-vendor.example/privacy.php");
        }

        // Returns to the MainActivity below, closing this activity, rather than stacking a new one.
        findViewById<ImageView>(R.id.helpCloseButton).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
    }
}
