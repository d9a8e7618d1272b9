/*
 * Checks CatalogueCacheCodec. Its cache key is a 64-hex-digit digest that changes with section,
 * query and each filter field, but not with set order. counts and decode read back the texts that
 * encode produced.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogueCacheCodecTest {
    @Test
    fun keySeparatesSectionFiltersAndQueryButNotSetOrder() {
        val filters = BrowseFilters(regions = setOf("大陆", "香港"))
        val key = CatalogueCacheCodec.key("电影", filters, "")
        assertTrue(key.matches(Regex("[0-9a-f]{64}")))
        assertEquals(key, CatalogueCacheCodec.key("电影", BrowseFilters(regions = setOf("香港", "大陆")), ""))
        val others = listOf(
            CatalogueCacheCodec.key("剧集", filters, ""),
            CatalogueCacheCodec.key("电影", filters, "山海"),
            CatalogueCacheCodec.key("电影", filters.copy(includeTrailers = true), ""),
            CatalogueCacheCodec.key("电影", filters.copy(sort = "片源热度"), ""),
            CatalogueCacheCodec.key("电影", filters.copy(year = "未标注"), ""),
        )
        // All six keys differ, so the set has as many members as the list.
        assertEquals(others.size + 1, (others + key).toSet().size)
    }

    @Test
    fun countsDistinctIdsPerSectionAndPagesStayInRange() {
        fun entries(vararg ids: String) = ids.map { LibraryEntry(MediaItem(it, it), "[]") }
        val texts = listOf(
            CatalogueCacheCodec.encode("电影", entries("a", "b"), 1),
            CatalogueCacheCodec.encode("电影", entries("b", "c"), 2, BrowseFilters(includeTc = true), "b"),
            CatalogueCacheCodec.encode("剧集", entries("a"), 1),
            "not json",
        )
        // Ids count once per section across texts, so 电影 gets a, b and c; the invalid text is
        // skipped, and 直播 is reported as 0.
        assertEquals(mapOf("电影" to 3, "剧集" to 1, "直播" to 0), CatalogueCacheCodec.counts(texts))
        assertEquals(1, CatalogueCacheCodec.decode(CatalogueCacheCodec.encode("电影", entries("a"), 0)).pages)
        // The stored page count is kept within 1 to 100: 0 becomes 1 and 500 becomes 100.
        assertEquals(100, CatalogueCacheCodec.decode(CatalogueCacheCodec.encode("电影", entries("a"), 500)).pages)
        // Empty JSON decodes to the default CachedCatalogue.
        assertEquals(CachedCatalogue(), CatalogueCacheCodec.decode("{}"))
    }
}
