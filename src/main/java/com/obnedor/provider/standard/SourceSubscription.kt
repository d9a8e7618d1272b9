/*
 * Keeps the manifest text, the last success time and the last attempt time in one
 * SharedPreferences file. cached parses the stored text on every call. shouldRefresh passes both
 * times, 0 when never set, to SourceRefreshPolicy. refresh fetches and parses before storing.
 */
package com.obnedor.provider.standard

import android.content.Context

/**
 * Keeps the last good source manifest and refreshes it from URL when SourceRefreshPolicy says so.
 */
class SourceSubscription(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("source_subscription", Context.MODE_PRIVATE)

    /**
     * Stored text that fails to parse yields null instead of an exception.
     */
    fun cached(): SourceManifest? = prefs.getString("manifest", null)?.let { runCatching { SourceManifestParser.parse(it) }.getOrNull() }

    fun shouldRefresh(now: Long = System.currentTimeMillis()) =
        SourceRefreshPolicy.due(prefs.getLong("success", 0L), prefs.getLong("attempt", 0L), now)

    fun markAttempt() = prefs.edit().putLong("attempt", System.currentTimeMillis()).apply()

    /**
     * Only a manifest that parses is stored, so a bad answer keeps the previous one.
     */
    suspend fun refresh(): SourceManifest {
        val text = SourceHttp.get(URL)
        val manifest = SourceManifestParser.parse(text)
        prefs.edit().putString("manifest", text).putLong("success", System.currentTimeMillis()).apply()
        return manifest
    }

    companion object {
        const val URL = "https://raw.example/owner/ObnedorSources/main/sources.json"
    }
}
