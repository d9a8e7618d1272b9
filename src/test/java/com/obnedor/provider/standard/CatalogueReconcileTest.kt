/*
 * Checks CatalogueReconcile, which keeps cached library entries in step with per-source changes.
 * An entry's origins are a JSON array of provider, key and item objects. A CatalogueDelta carries
 * one source's updated items by id, its removed ids and its recent items. apply drops or flags
 * entries whose origins were removed and renames updated ones. merge fits recent items into a
 * cached selection for a section, filter and query, keeping at most 500 entries.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogueReconcileTest {
    private fun movie(id: String, title: String, year: String, rating: Double = 0.0, category: String = "剧情片") =
        MediaItem(id, title, category = category, year = year, releaseDate = "$year-06-01", rating = rating)

    /**
     * The entry's own media is the first origin, with a programme identity key as its id and
     * provider set to unified.
     */
    private fun entry(vararg origins: Pair<String, MediaItem>) = origins.first().second.let { first ->
        LibraryEntry(first.copy(id = ProgrammeIdentity.key(first), providerId = "unified"), JSONArray(origins.map { (key, item) ->
            JSONObject().put("provider", key).put("key", key).put("item", LibraryCodec.media(item))
        }).toString())
    }

    /**
     * The key also serves as the delta's source id, matching entry, which writes the same string
     * to provider and key.
     */
    private fun delta(key: String, updated: List<MediaItem> = emptyList(), removed: Set<String> = emptySet(), recent: List<MediaItem> = emptyList()) =
        CatalogueDelta(key, key, updated.associateBy { it.id }, removed, recent)

    private fun LibraryEntry.keys() = CatalogueReconcile.origins(this).map { it.getString("key") }

    @Test
    fun applyDropsFlagsOrUpdatesEntriesByTheirOrigins() {
        val melodyA = movie("19", "无声旋律", "2020")
        val shared = entry("a" to melodyA, "b" to movie("7", "无声旋律", "2020"))
        val onlyA = entry("a" to melodyA)
        val removed = listOf(delta("a", removed = setOf("19")))

        // Removing id 19 from source a leaves only b's origin, and the entry keeps its id.
        val kept = CatalogueReconcile.apply(shared, removed, false)!!
        assertEquals(listOf("b"), kept.keys())
        assertEquals(shared.media.id, kept.media.id)
        // When the last origin goes, the entry is dropped without the flag; with it, a copy marked
        // unavailable keeps the same media.
        assertNull(CatalogueReconcile.apply(onlyA, removed, false))
        val flagged = CatalogueReconcile.apply(onlyA, removed, true)!!
        assertTrue(flagged.unavailable)
        assertEquals(onlyA.media, flagged.media)

        // An updated item renames the entry under its old id, and clears the unavailable flag.
        val renamed = CatalogueReconcile.apply(flagged, listOf(delta("a", updated = listOf(melodyA.copy(title = "无声旋律（重制版）")))), true)!!
        assertEquals("无声旋律（重制版）", renamed.media.title)
        assertEquals(onlyA.media.id, renamed.media.id)
        assertFalse(renamed.unavailable)

        val noOrigins = LibraryEntry(melodyA, "not json")
        // If the origins don't parse, the same instance comes back untouched.
        assertSame(noOrigins, CatalogueReconcile.apply(noOrigins, removed, false))
    }

    @Test
    fun mergeFitsRecentItemsIntoEachCachedSelection() {
        val spring = movie("18", "春日告白", "2021", 7.0, "喜剧片")
        val river = movie("1", "长河落日", "2023", 8.4)
        val old = listOf(entry("a" to spring), entry("a" to river, "b" to movie("21", "长河落日", "2023", 8.2)))
        val springCut = spring.copy(title = "春日告白（导演剪辑版）")
        val recent = listOf(
            movie("23", "晚安，地球", "2025", 7.2, "科幻片"), springCut, river.copy(rating = 9.0),
            movie("30", "山海情长", "2024", category = "国产剧"), MediaItem("c1", "CCTV-1 综合", isLive = true),
        )
        val deltas = listOf(delta("a", updated = listOf(springCut), recent = recent))
        fun merge(filters: BrowseFilters = BrowseFilters(), section: String = "电影", query: String = "") =
            CatalogueReconcile.merge(old, deltas, CatalogueSpec("k", section, filters, query))

        val movies = merge()
        // A renamed item is listed once, under its new title; series and channels stay out.
        assertEquals(listOf("晚安，地球", "长河落日", "春日告白（导演剪辑版）"), movies.map { it.media.title })
        // The fresh copy replaces the source's older one, the other source's origin stays.
        val riverEntry = movies[1]
        assertEquals(listOf("a", "b"), riverEntry.keys())
        // Source a's origin now carries the rating 9.0 from the recent list.
        assertEquals(9.0, CatalogueReconcile.origins(riverEntry)[0].getJSONObject("item").getDouble("rating"), 0.0)

        // Sorting by rating gives 9.0, 7.2, 7.0.
        assertEquals(listOf("长河落日", "晚安，地球", "春日告白（导演剪辑版）"), merge(BrowseFilters(sort = "片源评分")).map { it.media.title })
        assertEquals(listOf("晚安，地球"), merge(query = "地球").map { it.media.title })
        assertEquals(listOf("山海情长"), merge(section = "剧集").map { it.media.title })
        assertEquals(listOf("CCTV-1 综合"), merge(section = "直播").map { it.media.title })
    }

    @Test
    fun mergeKeepsTheNewestFiveHundred() {
        val many = listOf(entry("a" to movie("0", "老片", "1990"))) + (1..500).map { entry("a" to movie("$it", "片$it", "2020")) }
        val merged = CatalogueReconcile.merge(many, emptyList(), CatalogueSpec("k", "电影", BrowseFilters(), ""))
        // The 1990 film is the oldest of 501 entries, so it is the one cut.
        assertEquals(500, merged.size)
        assertFalse(merged.any { it.media.title == "老片" })
    }
}
