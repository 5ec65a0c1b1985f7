package jp.co.zenberix.mirror360

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import jp.co.zenberix.util.pr

/**
 * Forwards straight to MainActivity; it sets no content view and finishes itself, so back on the
 * main screen does not return to it.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pr()

        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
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
     * Not calling super means back does nothing on this screen.
     */
    override fun onBackPressed() {
        pr()
    }
}
