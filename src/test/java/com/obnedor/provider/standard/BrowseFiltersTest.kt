/*
 * Checks BrowseFilters. Decoding from JSON keeps only the values its option lists know, and toggle
 * edits one named group. matches tests a MediaItem's region, year and genres, and acceptsEdition
 * hides trailers and telecine titles unless their switch is on.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowseFiltersTest {
    /**
     * Every field is empty by default, with a plain title, so each case sets only what it tests.
     */
    private fun movie(region: String = "", year: String = "", genres: String = "", category: String = "", title: String = "片") =
        MediaItem("id", title, region = region, year = year, genres = genres, category = category)

    @Test
    fun decodeKeepsKnownValuesAndDropsBadOrUnknownOnes() {
        // Null and malformed JSON both give the default filters instead of throwing.
        assertEquals(BrowseFilters(), BrowseFilters.decode(null))
        assertEquals(BrowseFilters(), BrowseFilters.decode("{not json"))
        val decoded = BrowseFilters.decode(
            """{"regions":["香港","火星",""],"genres":["科幻","魔幻"],"languages":["粤语","火星语"],
               "year":"1850","sort":"默认顺序","includeTrailers":true}""",
        )
        // 火星, the empty region, 魔幻 and 火星语 are dropped, and year and sort end at their defaults;
        // only includeTrailers survives from the flags.
        assertEquals(BrowseFilters(setOf("香港"), setOf("科幻"), setOf("粤语"), includeTrailers = true), decoded)
        val full = BrowseFilters(setOf("美国", "其他"), setOf("未标注"), setOf("英语"), "1990-1999", "片源热度", includeTc = true)
        // Encoding and then decoding a fully set filter gives back an equal value.
        assertEquals(full, BrowseFilters.decode(full.encode()))
    }

    @Test
    fun toggleEditsOneGroup() {
        val two = BrowseFilters().toggle("地区", "大陆").toggle("地区", "香港")
        assertEquals(setOf("大陆", "香港"), two.regions)
        // Toggling a value already in the set removes it, and an empty value clears the whole
        // group.
        assertEquals(setOf("香港"), two.toggle("地区", "大陆").regions)
        assertEquals(emptySet<String>(), two.toggle("地区", "").regions)
        // Year and sort hold one value, so a toggle replaces it; an empty sort falls back to 发行时间.
        assertEquals("1980-1989", BrowseFilters(year = "1990-1999").toggle("年份", "1980-1989").year)
        assertEquals("发行时间", BrowseFilters(sort = "片源评分").toggle("排序", "").sort)
        assertEquals(two, two.toggle("未知组", "大陆"))
    }

    @Test
    fun matchesRegionsYearsAndGenres() {
        val other = BrowseFilters(regions = setOf("其他"))
        // 其他 matches 加拿大 but neither 意大利 nor an empty region.
        assertTrue(other.matches(movie(region = "加拿大")))
        assertFalse(other.matches(movie(region = "意大利")))
        assertFalse(other.matches(movie(region = "")))
        // 未标注 matches a region given as 未知, and choosing 大陆 or 香港 matches 中国.
        assertTrue(BrowseFilters(regions = setOf("未标注")).matches(movie(region = "未知")))
        assertTrue(BrowseFilters(regions = setOf("大陆", "香港")).matches(movie(region = "中国")))

        val span = BrowseOptions.getYears()[6] // current year - 5 back to 2000
        // Index 1 is the current year, which the span at index 6 leaves out.
        val current = BrowseOptions.getYears()[1].toInt()
        assertTrue(BrowseFilters(year = span).matches(movie(year = "2003")))
        assertFalse(BrowseFilters(year = span).matches(movie(year = "$current")))
        assertTrue(BrowseFilters(year = "1979及更早").matches(movie(year = "1975")))
        assertTrue(BrowseFilters(year = "未标注").matches(movie(year = "")))

        // An item with no genres matches 未标注.
        assertTrue(BrowseFilters(genres = setOf("未标注")).matches(movie()))
        // Groups combine with AND.
        assertFalse(BrowseFilters(regions = setOf("美国"), genres = setOf("科幻")).matches(movie(region = "美国", genres = "喜剧")))
    }

    @Test
    fun trailersAndTelecinesShowOnlyWhenTheirToggleIsOn() {
        val trailer = movie(category = "预告片", title = "深海回声")
        val telecine = movie(title = "孤岛行动 HDTC")
        val early = movie(title = "孤岛行动 抢先版")
        assertFalse(BrowseFilters().acceptsEdition(trailer))
        assertFalse(BrowseFilters().acceptsEdition(telecine))
        assertFalse(BrowseFilters().acceptsEdition(early))
        // A title that merely starts with TCL is not taken for a telecine.
        assertTrue(BrowseFilters().acceptsEdition(movie(title = "TCL 之夜")))
        assertTrue(BrowseFilters(includeTrailers = true).acceptsEdition(trailer))
        // Each switch unlocks only its own edition.
        assertFalse(BrowseFilters(includeTrailers = true).acceptsEdition(telecine))
        assertTrue(BrowseFilters(includeTc = true).acceptsEdition(telecine))
    }
}
