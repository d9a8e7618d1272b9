/*
 * Persists the selected section plus per-section filters and query text in a profile-scoped
 * SharedPreferences store; section falls back to "电影" when the stored value is missing or not one
 * of three known sections.
 */
package com.obnedor.provider.standard

import android.content.Context
import android.content.SharedPreferences

class BrowsePreferences(private val prefs: SharedPreferences) {
    constructor(context: Context, profile: Int = 1) : this(ProfileStorage.open(context, "browse_preferences", profile))

    fun section(): String = prefs.getString("section", "电影")?.takeIf { it in listOf("电影", "剧集", "直播") } ?: "电影"

    fun saveSection(value: String) = prefs.edit().putString("section", value).apply()

    fun load(section: String): BrowseFilters = BrowseFilters.decode(prefs.getString(section, null))

    fun save(section: String, value: BrowseFilters) = prefs.edit().putString(section, value.encode()).apply()

    fun query(section: String): String = prefs.getString("query:$section", "") ?: ""

    fun saveQuery(section: String, value: String) = prefs.edit().putString("query:$section", value).apply()

    /**
     * Clears every key, including the section and all saved queries.
     */
    fun reset() = prefs.edit().clear().apply()
}
