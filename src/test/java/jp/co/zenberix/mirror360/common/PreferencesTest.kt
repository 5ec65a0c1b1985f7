package jp.co.zenberix.mirror360.common

import android.app.Activity
import jp.co.zenberix.mirror360.resetAppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private lateinit var activity: Activity
    private val prefs get() = UserPreferencesManager(activity)

    @Before
    fun setUp() {
        resetAppState()
        activity = Robolectric.buildActivity(Activity::class.java).create().get()
    }

    @Test
    fun freshInstallTakesEveryUpgradeStep() {
        Manager.updateUserPreferences(activity)
        assertEquals("2.0.0", prefs.appVersion)
        assertTrue(prefs.booleanIsFirstShowHelpView)
        assertTrue(prefs.booleanIsSleep)
        assertEquals(0, prefs.reviewPopupCounter)
    }

    @Test
    fun upgradeRunsOnlyTheStepsNewerThanTheStoredVersion() {
        prefs.setAppVersion("1.9.0").setBooleanIsFirstShowHelpView(false).setBooleanIsSleep(false)
            .setReviewPopupCounter(7).setBooleanIsHideReviewPopup(true).commit()
        Manager.updateUserPreferences(activity)
        assertFalse(prefs.booleanIsFirstShowHelpView)
        assertTrue(prefs.booleanIsSleep)
        assertEquals(0, prefs.reviewPopupCounter)
        assertFalse(prefs.booleanIsHideReviewPopup)
        assertEquals("2.0.0", prefs.appVersion)

        prefs.setBooleanIsSleep(false).setReviewPopupCounter(7).commit()
        Manager.updateUserPreferences(activity)
        assertFalse(prefs.booleanIsSleep)
        assertEquals(7, prefs.reviewPopupCounter)
    }

    @Test
    fun keyIdIsRandomWithTimestampAndPersists() {
        val keyID = Manager.getKeyID(activity)
        assertTrue(keyID, Regex("[0-9A-Za-z]{35}_[0-9]{14}").matches(keyID))
        assertEquals(keyID, prefs.keyID)
        resetAppState()
        assertEquals(keyID, Manager.getKeyID(activity))

        prefs.setKeyID("").commit()
        resetAppState()
        val renewed = Manager.getKeyID(activity)
        assertNotEquals(keyID, renewed)
        assertEquals(renewed, prefs.keyID)
    }

    @Test
    fun nullFlagsKeepAnExplicitNullAndEditsWaitForCommit() {
        val staged = prefs.setAppVersion("1.0.0")
        assertNull(prefs.appVersion)
        staged.commit()
        assertEquals("1.0.0", prefs.appVersion)

        prefs.setAppVersion(null).setKeyID(null).commit()
        assertNull(prefs.appVersion)
        assertTrue(prefs.sharedPreferences.getBoolean("appVersionIsNull", false))
        assertTrue(prefs.sharedPreferences.getBoolean("keyIDIsNull", false))
        prefs.setKeyID("k").commit()
        assertEquals("k", prefs.keyID)
        assertFalse(prefs.sharedPreferences.getBoolean("keyIDIsNull", true))
        prefs.removeAppVersion().commit()
        assertFalse(prefs.sharedPreferences.contains("appVersionIsNull"))
    }
}
