/*
 * Stores a set of user settings (an app version, a key ID, several flags and a review-popup
 * counter) through the shared preferences exposed by BasePreferhythm, using defaults from a
 * UserPreferences model when a key has never been written. Getters read from
 * getSharedPreferences(), while setters and removers stage changes on getSharedPreferencesEditor()
 * and return this so calls can be chained. The two String settings also keep a companion IsNull
 * flag, so a deliberately stored null can be told apart from a value that was never set.
 */
package jp.co.zenberix.mirror360.common;

import android.content.Context;

import com.renrenex.preferhythm.BasePreferhythm;

public class UserPreferencesManager extends BasePreferhythm {
    /**
     * Built once in the constructor and only read afterwards; each getter uses it as the default
     * when its key is absent.
     */
    private UserPreferences modelInstance;

    public UserPreferencesManager(Context context) {
        super(context);
        modelInstance = new UserPreferences();
    }

    @Override
    public String getSharedPreferencesName() {
        return "UserPreferences";
    }

    //region getter
    public String getAppVersion() {
        // Three-way lookup: a stored string wins; otherwise a true appVersionIsNull flag yields
        // null; otherwise the model default is returned. For example, after setAppVersion(null)
        // the key is gone and the flag is true, so null comes back instead of the default.
        if (getSharedPreferences().contains("appVersion")) {
            return getSharedPreferences().getString("appVersion", null);
        } else {
            if (getAppVersionIsNull()) {
                return null;
            } else {
                return modelInstance.getAppVersion();
            }
        }
    }

    public boolean getBooleanIsRefrect() {
        // With no stored key, getBoolean returns the model's value, so a fresh install sees
        // UserPreferences defaults.
        return getSharedPreferences().getBoolean("booleanIsRefrect", modelInstance.getBooleanIsRefrect());
    }

    public boolean getBooleanIsHideReviewPopup() {
        return getSharedPreferences().getBoolean("booleanIsHideReviewPopup", modelInstance.getBooleanIsHideReviewPopup());
    }

    public boolean getBooleanIsFirstShowHelpView() {
        return getSharedPreferences().getBoolean("booleanIsFirstShowHelpView", modelInstance.getBooleanIsFirstShowHelpView());
    }

    public int getReviewPopupCounter() {
        // Same fallback for the counter: if reviewPopupCounter was never written, the model's
        // counter value is returned.
        return getSharedPreferences().getInt("reviewPopupCounter", modelInstance.getReviewPopupCounter());
    }

    public String getKeyID() {
        // Same lookup as getAppVersion, using the keyID key and the keyIDIsNull flag.
        if (getSharedPreferences().contains("keyID")) {
            return getSharedPreferences().getString("keyID", null);
        } else {
            if (getKeyIDIsNull()) {
                return null;
            } else {
                return modelInstance.getKeyID();
            }
        }
    }

    public boolean getBooleanIsSleep() {
        return getSharedPreferences().getBoolean("booleanIsSleep", modelInstance.getBooleanIsSleep());
    }
    //endregion getter

    //region isNull
    private boolean getAppVersionIsNull() {
        // A missing flag reads as false, so a setting that was never stored falls through to the
        // model default rather than to null.
        return getSharedPreferences().getBoolean("appVersionIsNull", false);
    }

    private boolean getKeyIDIsNull() {
        return getSharedPreferences().getBoolean("keyIDIsNull", false);
    }
    //endregion isNull

    //region setter
    public UserPreferencesManager setAppVersion(String value) {
        // A non-null value is stored and the null flag is cleared, so the stored string is what
        // the getter returns.
        if (value != null) {
            getSharedPreferencesEditor().putString("appVersion", value);
            setAppVersionIsNull(false);
        } else {
            // Because SharedPreferences cannot hold a null string, the key is removed and the flag
            // records that null was chosen.
            getSharedPreferencesEditor().remove("appVersion");
            setAppVersionIsNull(true);
        }
        // Returning the manager lets several setters be chained on one editor.
        return UserPreferencesManager.this;
    }

    public UserPreferencesManager setBooleanIsRefrect(boolean value) {
        getSharedPreferencesEditor().putBoolean("booleanIsRefrect", value);
        return UserPreferencesManager.this;
    }

    public UserPreferencesManager setBooleanIsHideReviewPopup(boolean value) {
        getSharedPreferencesEditor().putBoolean("booleanIsHideReviewPopup", value);
        return UserPreferencesManager.this;
    }

    public UserPreferencesManager setBooleanIsFirstShowHelpView(boolean value) {
        getSharedPreferencesEditor().putBoolean("booleanIsFirstShowHelpView", value);
        return UserPreferencesManager.this;
    }

    public UserPreferencesManager setReviewPopupCounter(int value) {
        getSharedPreferencesEditor().putInt("reviewPopupCounter", value);
        return UserPreferencesManager.this;
    }

    public UserPreferencesManager setKeyID(String value) {
        // Same null handling as setAppVersion, using the keyID key and the keyIDIsNull flag.
        if (value != null) {
            getSharedPreferencesEditor().putString("keyID", value);
            setKeyIDIsNull(false);
        } else {
            getSharedPreferencesEditor().remove("keyID");
            setKeyIDIsNull(true);
        }
        return UserPreferencesManager.this;
    }

    public UserPreferencesManager setBooleanIsSleep(boolean value) {
        getSharedPreferencesEditor().putBoolean("booleanIsSleep", value);
        return UserPreferencesManager.this;
    }
    //endregion setter

    //region isNull
    private UserPreferencesManager setAppVersionIsNull(boolean isNull) {
        getSharedPreferencesEditor().putBoolean("appVersionIsNull", isNull);
        return UserPreferencesManager.this;
    }

    private UserPreferencesManager setKeyIDIsNull(boolean isNull) {
        getSharedPreferencesEditor().putBoolean("keyIDIsNull", isNull);
        return UserPreferencesManager.this;
    }
    //endregion isNull

    //region remove
    public UserPreferencesManager removeAppVersion() {
        // Removing both the value and its flag resets the setting, so getAppVersion goes back to
        // the model default instead of returning null.
        getSharedPreferencesEditor().remove("appVersion");
        getSharedPreferencesEditor().remove("appVersionIsNull");
        return UserPreferencesManager.this;
    }

    public UserPreferencesManager removeBooleanIsRefrect() {
        getSharedPreferencesEditor().remove("booleanIsRefrect");
        getSharedPreferencesEditor().remove("booleanIsRefrectIsNull");
        return UserPreferencesManager.this;
    }

    public UserPreferencesManager removeBooleanIsHideReviewPopup() {
        getSharedPreferencesEditor().remove("booleanIsHideReviewPopup");
        getSharedPreferencesEditor().remove("booleanIsHideReviewPopupIsNull");
        return UserPreferencesManager.this;
    }

    public UserPreferencesManager removeBooleanIsFirstShowHelpView() {
        getSharedPreferencesEditor().remove("booleanIsFirstShowHelpView");
        getSharedPreferencesEditor().remove("booleanIsFirstShowHelpViewIsNull");
        return UserPreferencesManager.this;
    }

    public UserPreferencesManager removeReviewPopupCounter() {
        getSharedPreferencesEditor().remove("reviewPopupCounter");
        getSharedPreferencesEditor().remove("reviewPopupCounterIsNull");
        return UserPreferencesManager.this;
    }

    public UserPreferencesManager removeKeyID() {
        // Clears keyID and keyIDIsNull together; removing only the value after setKeyID(null)
        // would leave the flag set, and the getter would keep returning null.
        getSharedPreferencesEditor().remove("keyID");
        getSharedPreferencesEditor().remove("keyIDIsNull");
        return UserPreferencesManager.this;
    }

    public UserPreferencesManager removeBooleanIsSleep() {
        getSharedPreferencesEditor().remove("booleanIsSleep");
        getSharedPreferencesEditor().remove("booleanIsSleepIsNull");
        return UserPreferencesManager.this;
    }
    //endregion remove
}
