/*
 * Stores each source's last availability result as JSON in per-profile preferences. record stamps
 * the time and probe version, and cached accepts only fresh entries.
 */
package com.obnedor.provider.standard

import android.content.Context

import org.json.JSONObject

class SourceHealth(context: Context, profile: Int = 1) {
  private val preferences = ProfileStorage.open(context, "source_health", profile)
  fun cached(key: String): Boolean? = runCatching {
    val value = JSONObject(preferences.getString(key, null) ?: return null)
    val ageMs = System.currentTimeMillis() - value.getLong("checked")
    // A result counts for four hours, for "playback:" keys or entries with probe version 2. A
    // future timestamp, stale data or unparsable JSON gives null.
    if ((key.startsWith("playback:") || value.optInt("probeVersion") == 2) && ageMs in 0 until 4 * 60 * 60_000L) value.getBoolean("available") else null
  }.getOrNull()
  fun clearPlaybackFailures() {
    val editor = preferences.edit()
    // Only "playback:" entries are removed, and all other probe results stay.
    preferences.all.keys.filter { it.startsWith("playback:") }.forEach(editor::remove)
    editor.apply()
  }
  fun record(key: String, available: Boolean) {
    preferences.edit().putString(key, JSONObject().put("checked", System.currentTimeMillis()).put("available", available).put("probeVersion", 2).toString()).apply()
  }
}
