/*
 * Reconciles stored library entries, each carrying a JSON array of origins (provider, key, item),
 * against per-source catalogue deltas, then builds one browse list. apply rewrites or drops the
 * origins of sources that sent a delta. merge runs apply over the old entries and filters them by
 * the spec. It then folds in each delta's recent items under their ProgrammeIdentity key, sorts
 * the result and keeps at most 500. A rebuilt entry takes its media from its first remaining
 * origin, keeps the entry's own id and sets providerId to "unified".
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem
import org.json.JSONArray
import org.json.JSONObject

object CatalogueReconcile {
    /**
     * Text that fails to parse as an array of objects yields an empty list instead of throwing.
     */
    fun origins(entry: LibraryEntry): List<JSONObject> =
        runCatching { JSONArray(entry.origins).let { array -> (0 until array.length()).map { array.getJSONObject(it) } } }
            .getOrDefault(emptyList())

    /**
     * Origins whose key has no delta pass through unchanged, removed ids are dropped and updated
     * ids replace the stored item; for example, with two origins where one is removed, the media
     * comes from the other and unavailable is cleared.
     */
    fun apply(entry: LibraryEntry, deltas: List<CatalogueDelta>, keepUnavailable: Boolean): LibraryEntry? {
        val previous = origins(entry)
        if (previous.isEmpty()) return entry
        val survivors = previous.mapNotNull { origin ->
            val delta = deltas.firstOrNull { it.key == origin.optString("key") } ?: return@mapNotNull origin
            val original = LibraryCodec.media(origin.getJSONObject("item"))
            if (original.id in delta.removed) null
            else JSONObject(origin.toString()).put("item", LibraryCodec.media(delta.updated[original.id] ?: original))
        }
        // With no origins left, the entry is either kept and marked unavailable or returned as
        // null so the caller drops it.
        if (survivors.isEmpty()) return if (keepUnavailable) entry.copy(unavailable = true) else null
        val item = LibraryCodec.media(survivors.first().getJSONObject("item"))
            .copy(id = entry.media.id, providerId = "unified")
        return entry.copy(media = item, origins = JSONArray(survivors).toString(), unavailable = false)
    }

    /**
     * Identity of an origin is its source key joined to its item id, so the same item from two
     * sources counts twice.
     */
    private fun originId(origin: JSONObject) = origin.optString("key") + ":" + origin.getJSONObject("item").getString("id")

    private fun accepts(spec: CatalogueSpec, item: MediaItem): Boolean {
        // The 直播 section accepts only live items; other sections need non-live items matching both
        // category and filters, and a non-blank query must appear in the title, ignoring case.
        val fits = if (spec.section == "直播") item.isLive
        else !item.isLive && VodCategories.matches(item.category, spec.section) && spec.filters.matches(item)
        return fits && (spec.query.isBlank() || item.title.contains(spec.query, ignoreCase = true))
    }

    fun merge(old: List<LibraryEntry>, deltas: List<CatalogueDelta>, spec: CatalogueSpec): List<LibraryEntry> {
        val result = LinkedHashMap<String, LibraryEntry>()
        // keepUnavailable is false here, so entries with no origins left vanish; entries sharing a
        // media id collapse to the last one.
        old.mapNotNull { apply(it, deltas, false) }.filter { accepts(spec, it.media) }.forEach {
            result[it.media.id] = it
        }
        // Where each origin is listed, so a renamed item, whose new title gives a new id, leaves
        // the entry of its old title; that entry is dropped when no other origin remains.
        val listed = result.values.flatMap { entry -> origins(entry).map { originId(it) to entry.media.id } }.toMap()
        deltas.forEach { delta ->
            delta.recent.filter { accepts(spec, it) }.forEach { media ->
                val id = ProgrammeIdentity.key(media)
                val origin = JSONObject().put("provider", delta.providerId).put("key", delta.key)
                    .put("item", LibraryCodec.media(media))
                // This only applies when the origin was listed under a different id than the one
                // the recent item now maps to.
                listed[originId(origin)]?.takeIf { it != id }?.let(result::get)?.let { entry ->
                    val rest = origins(entry).filterNot { originId(it) == originId(origin) }
                    if (rest.isEmpty()) result.remove(entry.media.id)
                    else result[entry.media.id] = entry.copy(media = LibraryCodec.media(rest.first().getJSONObject("item"))
                        .copy(id = entry.media.id, providerId = "unified"), origins = JSONArray(rest).toString())
                }
                val existing = result[id]?.let(::origins).orEmpty()
                // The fresh origin comes first, so distinctBy keeps it over a stored copy with the
                // same key and item id.
                val origins = (listOf(origin) + existing).distinctBy { it.optString("key") + ":" + it.getJSONObject("item").getString("id") }
                result[id] = LibraryEntry(media.copy(id = id, providerId = "unified"), JSONArray(origins).toString())
            }
        }
        val ordered = result.values.toList().let {
            when {
                spec.filters.sort == "片源评分" -> it.sortedByDescending { item -> item.media.rating }
                spec.filters.sort == "片源热度" -> it.sortedByDescending { item -> item.media.popularity }
                // Live listings keep insertion order; other unsorted listings go newest first by
                // ReleaseOrder.
                spec.section == "直播" -> it
                else -> it.sortedByDescending { item -> ReleaseOrder.key(item.media) }
            }
        }
        return ordered.take(500)
    }
}
