/*
 * Persists the active profile number in the "profiles" preferences; select rejects numbers outside
 * ProfileStorage.numbers.
 */
package com.obnedor.provider.standard

import android.content.Context
import android.content.SharedPreferences

class ProfileSelection(private val prefs: SharedPreferences) {
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences("profiles", Context.MODE_PRIVATE),
    )

    /**
     * Unset or out-of-range stored values, such as 0 or 11, read back as profile 1.
     */
    fun current(): Int = prefs.getInt("active", 1).takeIf { it in ProfileStorage.numbers } ?: 1

    fun select(profile: Int) {
        require(profile in ProfileStorage.numbers) { "Profile must be between 1 and 10" }
        prefs.edit().putInt("active", profile).apply()
    }
}
