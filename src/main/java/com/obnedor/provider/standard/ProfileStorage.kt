/*
 * Maps a profile number to its SharedPreferences file name and opens that file, rejecting numbers
 * outside 1..10.
 */
package com.obnedor.provider.standard

import android.content.Context
import android.content.SharedPreferences

object ProfileStorage {
    val numbers = 1..10

    fun preferenceName(base: String, profile: Int): String {
        require(profile in numbers) { "Profile must be between 1 and 10" }
        // Profile 1 keeps the bare base name; for example, base "settings" with profile 3 gives
        // "settings_profile_3".
        return if (profile == 1) base else "${base}_profile_$profile"
    }

    fun open(context: Context, base: String, profile: Int): SharedPreferences =
        context.applicationContext.getSharedPreferences(preferenceName(base, profile), Context.MODE_PRIVATE)
}
