/*
 * Contract for a preference holder: it exposes SharedPreferences and an editor, plus clear, apply
 * and commit.
 */
package com.renrenex.preferhythm

import android.content.SharedPreferences

interface Preferhythm {
    val sharedPreferences: SharedPreferences
    val sharedPreferencesEditor: SharedPreferences.Editor
    fun clear()
    fun apply()
    fun commit(): Boolean
}
