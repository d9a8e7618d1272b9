/*
 * Turns cached catalogue pages into JSON and back, keys them by a hashed request, and counts
 * distinct media ids per section across stored texts.
 */
package com.obnedor.provider.standard

import org.json.JSONObject
import java.security.MessageDigest

object CatalogueCacheCodec {
    /**
     * The key is the lowercase hex SHA-256 of section, encoded filters and query joined by
     * newlines, so it is always 64 characters.
     */
    fun key(section: String, filters: BrowseFilters, query: String) =
        MessageDigest.getInstance("SHA-256")
            .digest("$section\n${filters.encode()}\n$query".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Keeps only the first 500 entries and clamps pages to 1..100, so 0 becomes 1 and 250 becomes
     * 100.
     */
    fun encode(section: String, entries: List<LibraryEntry>, pages: Int, filters: BrowseFilters? = null, query: String = ""): String =
        JSONObject()
            .put("filters", filters?.encode())
            .put("query", query)
            .put("section", section)
            .put("entries", LibraryCodec.encode(entries.take(500)))
            .put("pages", pages.coerceIn(1, 100))
            .put("savedAt", System.currentTimeMillis())
            .toString()

    /**
     * Null, unparsable or entry-less text yields an empty CachedCatalogue, and a missing pages
     * value becomes 1.
     */
    fun decode(text: String?) = runCatching {
        val json = JSONObject(text ?: return@runCatching CachedCatalogue())
        CachedCatalogue(
            LibraryCodec.decode(json.getString("entries")),
            json.optInt("pages", 1).coerceIn(1, 100)
        )
    }.getOrElse { CachedCatalogue() }

    /**
     * A text that fails to parse adds no ids to any of the three sections.
     */
    fun counts(values: Collection<String>): Map<String, Int> = listOf("电影", "剧集", "直播").associateWith { section ->
        values.flatMap { text ->
            runCatching { if (JSONObject(text).optString("section") == section) decode(text).entries.map { it.media.id } else emptyList() }
                .getOrDefault(emptyList())
        }.distinct().size
    }
}
