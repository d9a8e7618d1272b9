package com.obnedor.provider.standard

/**
 * 剧集 matches any name that is neither a 电影 match nor contains 解说; unknown groups need an exact
 * name.
 */
object VodCategories {
    /**
     * Whether a VOD type name belongs to the given category group.
     */
    fun matches(
        name: String,
        group: String,
    ): Boolean = when (group) {
        "电影" -> (name.endsWith("片") || name.contains("电影"))
            && !name.contains("解说")
        "动漫" -> name.contains("动漫") || name.contains("动画")
        "剧集" -> !matches(name, "电影") && !name.contains("解说")
        "电视剧" -> name.endsWith("剧") || name.contains("电视剧")
        "综艺" -> name.contains("综艺")
        else -> name == group
    }
}
