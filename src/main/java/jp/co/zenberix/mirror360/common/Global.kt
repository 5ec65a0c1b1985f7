/*
 * Holds app-wide constants for attribution, analytics event names, purchase product IDs and web
 * endpoints, plus a custom Application that publishes itself through a static reference once the
 * process creates it.
 */
package jp.co.zenberix.mirror360.common

import android.app.Application
import jp.co.zenberix.mirror360.BuildConfig

const val ADJ_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN"
const val ADJ_SECRET_ID = 1L
const val ADJ_SECRET_INFO_1 = 0L
const val ADJ_SECRET_INFO_2 = 0L
const val ADJ_SECRET_INFO_3 = 0L
const val ADJ_SECRET_INFO_4 = 0L

const val FIREBASE_EVENT_DONATE_FAILED = "donate_failed"
const val FIREBASE_EVENT_DONATE_SUCCESS = "donate_success"

/**
 * The ".dev" suffix is added only for the Development flavor.
 */
val DONATE_1_SKU = BuildConfig.APPLICATION_ID + (if (BuildConfig.FLAVOR == "Development") ".dev" else "") + ".donate1"
/**
 * Every purchasable product ID; the donation product is the only entry.
 */
val ALL_SKU = listOf(DONATE_1_SKU)

val BASE_URL = "https://mirror-api.example"
val DONATE_URL = "$BASE_URL/donate/"

class Global : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        /**
         * Assigned in onCreate, so reading it before the Application has been created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: Global
    }
}
