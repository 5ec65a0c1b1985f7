/*
 * User settings marked with PrefField. Each var has a private setter, so other code can read the
 * values but not assign them, and booleanIsFirstShowHelpView is a val that is always true here.
 */
package jp.co.zenberix.mirror360.common

import com.renrenex.preferhythm.PrefField

class UserPreferences {
    @PrefField
    var keyID: String? = null
        private set

    @PrefField
    var reviewPopupCounter = 0
        private set

    @PrefField
    var booleanIsSleep = false
        private set

    @PrefField
    var booleanIsRefrect = false
        private set


    @PrefField
    var booleanIsHideReviewPopup = false
        private set


    @PrefField
    var appVersion: String? = null
        private set

    @PrefField
    val booleanIsFirstShowHelpView = true

}
