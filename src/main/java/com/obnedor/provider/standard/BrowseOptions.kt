/*
 * Supplies option lists for each browse filter group and tests raw region and year text against a
 * chosen option. options selects a list by group name, rebuilding the years from the current
 * calendar year on each call.
 */
package com.obnedor.provider.standard

import java.util.Calendar

object BrowseOptions {
    val regions = listOf("", "大陆", "香港", "台湾", "美国", "日本", "韩国", "法国", "泰国", "英国", "西班牙", "德国", "意大利", "俄罗斯", "其他", "未标注")
    val genres = listOf("", "武侠", "惊悚", "恐怖", "悬疑", "剧情", "喜剧", "动作", "爱情", "科幻", "都市", "战争", "古装", "犯罪", "冒险", "奇幻", "动画", "动漫", "综艺", "短剧", "纪录", "未标注")
    val sorts = listOf("发行时间", "片源评分", "片源热度")

    private val aliases = mapOf(
        "大陆" to listOf("大陆", "内地"),
        "香港" to listOf("香港"),
        "台湾" to listOf("台湾", "台灣"),
        "美国" to listOf("美国", "USA", "United States"),
        "英国" to listOf("英国", "UK")
    )

    /**
     * In 2025 this yields a blank choice, 2025 down to 2021, then "2020-2000" and the older fixed
     * ranges.
     */
    fun getYears(): List<String> {
        val current = Calendar.getInstance().get(Calendar.YEAR)
        return listOf("") + (current downTo current - 4).map(Int::toString) +
            listOf("${current - 5}-2000", "1990-1999", "1980-1989", "1979及更早", "未标注")
    }

    fun options(group: String): List<String> = when (group) {
        "地区" -> regions
        "年份" -> getYears()
        "类型" -> genres
        "语言" -> VodLanguages.options
        else -> sorts
    }

    /**
     * A blank value matches any known raw text, because contains of an empty string is true; "其他"
     * matches only when no named region does, checked by recursion.
     */
    fun regionMatches(raw: String, value: String): Boolean {
        val unknown = raw.isBlank() || raw in setOf("未知", "未标注", "null")
        if (value == "未标注") return unknown
        if (unknown) return false
        if (value == "其他") return regions.filterNot { it.isBlank() || it == "其他" || it == "未标注" }.none { regionMatches(raw, it) }
        if (value == "大陆" && raw.trim() == "中国") return true
        val values = aliases[value] ?: listOf(value)
        return values.any { raw.contains(it, ignoreCase = true) }
    }

    fun yearMatches(raw: String, value: String): Boolean {
        if (value.isBlank()) return true
        // Takes the first 19xx or 20xx run, so "2019-05" gives 2019; ranges are compared through
        // min and max, so the reversed "2020-2000" still works.
        val parsed = Regex("(?:19|20)\\d{2}").find(raw)?.value?.toIntOrNull()
        return when {
            value == "未标注" -> parsed == null
            parsed == null -> false
            value == "1979及更早" -> parsed <= 1979
            '-' in value -> value.split('-').mapNotNull(String::toIntOrNull).takeIf { it.size == 2 }?.let { parsed in it.min()..it.max() } == true
            else -> parsed == value.toIntOrNull()
        }
    }
}
