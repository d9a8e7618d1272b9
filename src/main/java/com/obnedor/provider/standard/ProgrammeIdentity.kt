/*
 * Builds normalized identity strings so that the same programme from different sources can be
 * matched. title strips resolution tags, some trailing suffixes and separators, and kind buckets
 * an item by its category. key joins the kind, the normalized title and the year. quality ranks a
 * text by the resolution it names, and episode rewrites numeric episode labels into one form.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

import java.text.Normalizer

object ProgrammeIdentity {
  fun title(value: String, live: Boolean = false): String {
    val normalized = Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase().trim()
      .replace(Regex("[（(\\[].*?(?:2160|1080|720|576|480|4k|高清|标清|geo-blocked).*?[）)\\]]", RegexOption.IGNORE_CASE), "")
      .replace(Regex("(?:2160p|1080p|720p|576i|480p|4k|超清|高清|蓝光)", RegexOption.IGNORE_CASE), "")
    // Live titles keep these trailing suffixes, and only non-live titles lose them.
    val language = if (live) normalized else normalized.replace(Regex("(?:国语版?|粤语版?|普通话版?|中字|中文字幕)$"), "")
    return language.replace(Regex("[\\s·・:：_—-]+"), "").trim()
  }
  fun kind(item: MediaItem): String = when {
    item.isLive -> "live"
    VodCategories.matches(item.category, "电影") -> "电影"
    item.category.contains("综艺") -> "综艺"
    item.category.contains("动漫") || item.category.contains("动画") -> "动漫"
    item.category.contains("剧") -> "剧"
    else -> "电影"
  }
  /**
   * A live item gets an empty year part, as in "live|cctv1|", so its key does not depend on the
   * year.
   */
  fun key(item: MediaItem) = listOf(kind(item), title(item.title, item.isLive), if (item.isLive) "" else item.year).joinToString("|")
  /**
   * The first matching rule wins, so "4K 1080P" ranks as 2160; a text that matches no rule gives
   * 0.
   */
  fun quality(value: String) = when {
    Regex("(?i)2160|4k|uhd").containsMatchIn(value) -> 2160
    Regex("(?i)1080|fhd|蓝光").containsMatchIn(value) -> 1080
    Regex("(?i)720|高清").containsMatchIn(value) -> 720
    Regex("(?i)576").containsMatchIn(value) -> 576
    Regex("(?i)480|标清").containsMatchIn(value) -> 480
    else -> 0
  }
  fun episode(value: String): String {
    val clean = value.trim()
    // Leading zeros and the optional prefix and suffix are dropped, so "第05集" and "05" both become
    // "第5集"; any other text is only trimmed.
    Regex("^第?0*(\\d+)[集期话]?$", RegexOption.IGNORE_CASE).matchEntire(clean)?.let {
      return "第${it.groupValues[1].toInt()}集"
    }
    return clean
  }
}
