// Stand-in for the AppLovin SDK, whose ad network can't be had here: it only logs that it was called.
package com.applovin.sdk

import android.content.Context
import android.util.Log

object AppLovinSdk {
    fun initializeSdk(context: Context) {
        Log.i("AppLovinSdk", "initializeSdk")
    }
}
