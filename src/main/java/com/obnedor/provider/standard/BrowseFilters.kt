/*
 * Holds the user's browse selections as an immutable value, lets each selection be changed one
 * group at a time, turns it to JSON text and back, and decides whether a MediaItem passes. Every
 * change returns a new copy through toggle. decode rebuilds filters from encode's text, keeping
 * only values listed in BrowseOptions or VodLanguages, so stale or unknown text falls back to
 * defaults. matches needs every group to pass, while within one group any selected value is
 * enough.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem
import org.json.JSONArray
import org.json.JSONObject

data class BrowseFilters(
    val regions: Set<String> = emptySet(),
    val genres: Set<String> = emptySet(),
    val languages: Set<String> = emptySet(),
    val year: String = "",
    val sort: String = "发行时间",
    val includeTrailers: Boolean = false,
    val includeTc: Boolean = false,
    val liveOnly: Boolean = false,
    val promotedOnly: Boolean = false,
) {
    /**
     * Any group not named here, the sort group included, reports the sort value. An empty year
     * gives an empty set, not a set holding "".
     */
    fun values(group: String): Set<String> = when (group) {
        "地区" -> regions
        "年份" -> setOf(year).filter { it.isNotBlank() }.toSet()
        "类型" -> genres
        "语言" -> languages
        else -> setOf(sort)
    }

    /**
     * A blank value clears the whole group; otherwise the value flips, so {A} with A gives {} and
     * with B gives {A, B}.
     */
    private fun toggleMulti(value: String, current: Set<String>): Set<String> =
        when {
            value.isBlank() -> emptySet()
            current.contains(value) -> current - value
            else -> current + value
        }

    /**
     * Year and sort hold a single value, so they are replaced rather than flipped; a blank sort
     * goes back to the default.
     */
    fun toggle(group: String, value: String): BrowseFilters = when (group) {
        "地区" -> copy(regions = toggleMulti(value, regions))
        "年份" -> copy(year = value)
        "排序" -> copy(sort = value.ifBlank { "发行时间" })
        "类型" -> copy(genres = toggleMulti(value, genres))
        "语言" -> copy(languages = toggleMulti(value, languages))
        else -> this
    }

    /**
     * The sets are sorted first, so equal filters produce equal text. liveOnly and promotedOnly
     * are not written.
     */
    fun encode(): String = JSONObject()
        .put("regions", JSONArray(regions.sorted()))
        .put("genres", JSONArray(genres.sorted()))
        .put("languages", JSONArray(languages.sorted()))
        .put("year", year)
        .put("sort", sort)
        .put("includeTrailers", includeTrailers)
        .put("includeTc", includeTc)
        .toString()

    companion object {
        fun decode(text: String?): BrowseFilters {
            if (text == null) return BrowseFilters()
            // Malformed JSON or any thrown error yields the default filters instead of failing.
            return runCatching {
                val json = JSONObject(text)
                // Blank entries and values outside the allowed list are dropped.
                fun values(name: String, allowed: List<String>): Set<String> {
                    val array = json.optJSONArray(name) ?: return emptySet()
                    return List(array.length(), array::optString)
                        .filter { it.isNotBlank() && it in allowed }.toSet()
                }
                BrowseFilters(
                    regions = values("regions", BrowseOptions.regions),
                    genres = values("genres", BrowseOptions.genres),
                    languages = values("languages", VodLanguages.options),
                    year = json.optString("year").takeIf { it in BrowseOptions.getYears() }.orEmpty(),
                    sort = json.optString("sort")
                        .takeUnless { it in listOf("默认顺序", "年份最新") }
                        ?.takeIf { it in BrowseOptions.sorts } ?: "发行时间",
                    includeTrailers = json.optBoolean("includeTrailers", false),
                    includeTc = json.optBoolean("includeTc", false),
                )
            }.getOrDefault(BrowseFilters())
        }
    }

    fun acceptsEdition(item: MediaItem): Boolean {
        val searchable = listOf(item.title, item.category, item.description.orEmpty()).joinToString(" · ")
        // A trailer is a category containing 预告 or a trailer marker anywhere in the title,
        // category or description text.
        val trailer = item.category.contains("预告") ||
            Regex("""预告片|预告版|先导片|(?:^|[\s·（(【])预告(?:$|[\s）)】])|\btrailer\b""", RegexOption.IGNORE_CASE)
                .containsMatchIn(searchable)
        val telecine = searchable.contains("抢先") ||
            Regex("""(?<![A-Za-z])(?:HD)?TC(?:RIP)?(?:[0-9]{3,4}P)?(?![A-Za-z])""", RegexOption.IGNORE_CASE)
                .containsMatchIn(searchable)
        return (includeTrailers || !trailer) && (includeTc || !telecine)
    }

    fun matches(item: MediaItem): Boolean {
        val metadata = "${item.genres} ${item.category}"
        // Items named as trailers or TC copies are rejected unless that kind is included.
        return acceptsEdition(item) &&
            (regions.isEmpty() || regions.any { BrowseOptions.regionMatches(item.region, it) }) &&
            (genres.isEmpty() || genres.any { genre ->
                if (genre == "未标注") metadata.isBlank() else metadata.contains(genre)
            }) &&
            (languages.isEmpty() || languages.any { VodLanguages.matches(item.language, it) }) &&
            BrowseOptions.yearMatches(item.year, year)
    }
}
