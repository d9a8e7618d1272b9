package com.obnedor.provider.standard

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Persistent storage for complete catalogue lists, one entry per selection key.
 */
class CatalogueCache(
    private val prefs: SharedPreferences,
) {
    constructor(context: Context, profile: Int = 1) : this(
        ProfileStorage.open(context, "catalogue_cache", profile),
    )

    @Volatile
    private var generation = 0L

    fun generation(): Long = generation

    /**
     * Starts a new generation; saves that pass an older expected generation
     * are then ignored.
     */
    @Synchronized
    fun beginSyncCommit() {
        // This runs under the lock, and the volatile field lets generation() see the new value
        // without taking it.
        generation += 1
    }

    fun load(key: String): CachedCatalogue =
        CatalogueCacheCodec.decode(prefs.getString(key, null))

    fun counts(): Map<String, Int> =
        CatalogueCacheCodec.counts(prefs.all.values.filterIsInstance<String>())

    fun specs(): List<CatalogueSpec> = prefs.all.mapNotNull { (key, value) ->
        runCatching {
            val json = JSONObject(value.toString())
            // Entries without filters, and any value that fails to parse, are skipped.
            if (!json.has("filters")) return@runCatching null
            CatalogueSpec(
                key,
                json.getString("section"),
                BrowseFilters.decode(json.getString("filters")),
                json.optString("query"),
            )
        }.getOrNull()
    }

    @Synchronized
    fun save(
        key: String,
        section: String,
        entries: List<LibraryEntry>,
        pages: Int,
        filters: BrowseFilters? = null,
        query: String = "",
        expectedGeneration: Long? = null,
    ) {
        // Ignore the write if a newer generation began after the caller started.
        if (expectedGeneration != null && expectedGeneration != generation) return
        // The entry being written is excluded, so pruning never removes it.
        val previous = prefs.all.filterKeys { it != key }
        val editor = prefs.edit().putString(
            key,
            CatalogueCacheCodec.encode(section, entries, pages, filters, query),
        )
        // Keep only the 11 most recently saved other entries.
        val oldest = previous.entries.sortedBy {
            // A value with no savedAt or bad JSON sorts as 0, so it is pruned first.
            runCatching { JSONObject(it.value.toString()).optLong("savedAt") }.getOrDefault(0L)
        }
        // With 15 other entries, the 4 oldest are removed. With 11 or fewer, nothing is removed.
        oldest.take((oldest.size - 11).coerceAtLeast(0)).forEach { editor.remove(it.key) }
        editor.apply()
    }
}
