/*
 * Ad listener that logs each ad lifecycle callback. When an ad fails to load with any code other
 * than a network error, it also reports the failure to Crashlytics as a log line with the code,
 * plus a non-fatal exception.
 */
package jp.co.zenberix.mirror360

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import jp.co.zenberix.util.pr

class AdMobListener: AdListener() {
    override fun onAdLoaded() {
        pr("onAdLoaded")
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        pr("onAdFailedToLoad: " + adError.code)
        // Network errors are left out, so only the other failure codes reach Crashlytics.
        if (adError.code != AdRequest.ERROR_CODE_NETWORK_ERROR) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("onAdFailedToLoad: " + adError.code)
            // The non-fatal exception carries the log line written just before it, which is how
            // the failure code gets into the report.
            crashlytics.recordException(Exception("sendAdMobError"))
        }
    }

    override fun onAdOpened() {
        pr("onAdOpened")
    }

    override fun onAdClicked() {
        pr("onAdClicked")
    }

    override fun onAdClosed() {
        pr("onAdClosed")
    }
}
