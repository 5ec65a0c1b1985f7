/*
 * Base for Preferhythm that opens SharedPreferences lazily, using the name a subclass supplies and
 * the mode set here. It keeps one editor, also created lazily, so changes staged by clear stay
 * pending until apply or commit writes them.
 */
package com.renrenex.preferhythm

import android.content.Context
import android.content.SharedPreferences

abstract class BasePreferhythm(protected val context: Context) : Preferhythm {

    override val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(sharedPreferencesName, sharedPreferencesMode)
    }

    override val sharedPreferencesEditor: SharedPreferences.Editor by lazy {
        sharedPreferences.edit()
    }

    abstract val sharedPreferencesName: String

    /**
     * This is read only on the first access to sharedPreferences, so a change made after that has
     * no effect on the open instance.
     */
    var sharedPreferencesMode = Context.MODE_PRIVATE

    override fun clear() {
        sharedPreferencesEditor.clear()
    }

    override fun apply() {
        sharedPreferencesEditor.apply()
    }

    override fun commit(): Boolean {
        return sharedPreferencesEditor.commit()
    }
}
