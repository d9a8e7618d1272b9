/*
 * Matches Douban search-result JSON against a MediaItem, then enriches the match from its
 * detail-page HTML. match returns null unless exactly one distinct movie id survives filtering.
 * details then checks that the page belongs to that id and fills in synopsis, rating, IMDb id and
 * poster.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem
import java.net.URI
import org.json.JSONArray
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

object DoubanParser {
  private fun normalized(value: String) = value.lowercase().filter { it.isLetterOrDigit() }

  fun posterUrl(value: String): String {
    val parsed = runCatching { URI(value) }.getOrNull() ?: return ""
    val host = parsed.host.orEmpty().lowercase()
    return value.takeIf {
      // A passing value is returned unchanged. A bare "doubanio.com" host fails because the suffix
      // needs a leading dot.
      parsed.scheme == "https" && parsed.userInfo == null && host.endsWith(".doubanio.com")
    }.orEmpty()
  }

  fun match(text: String, item: MediaItem): DoubanMetadata? {
    val rows = JSONArray(text)
    return (0 until rows.length()).mapNotNull { index ->
      val row = rows.getJSONObject(index)
      val id = row.optString("id")
      // Ids must be 4 to 12 digits with no leading zero, and the row type must be movie.
      if (!Regex("[1-9][0-9]{3,11}").matches(id) || row.optString("type") != "movie") return@mapNotNull null
      // A known Douban id decides alone; otherwise title (or subtitle) and year must agree.
      if (
        item.doubanId.isNotBlank() && id != item.doubanId ||
        item.doubanId.isBlank() &&
        (normalized(row.optString("title")) != normalized(item.title) &&
          normalized(row.optString("sub_title")) != normalized(item.title) ||
          item.year.isNotBlank() && row.optString("year") != item.year)
      ) {
        return@mapNotNull null
      }
      DoubanMetadata(id, row.optString("title"), row.optString("year"), posterUrl(row.optString("img")))
    }
      .distinctBy { it.id }
      .singleOrNull()
  }

  fun details(html: String, match: DoubanMetadata): DoubanMetadata {
    val document: Document = Jsoup.parse(html, match.url)
    val title = document.selectFirst("h1 [property=v:itemreviewed]")?.text().orEmpty()
    // Throws when the page has no title element.
    require(title.isNotBlank()) { "豆瓣详情暂不可用" }
    val canonical = document.selectFirst("link[rel=canonical]")?.attr("href").orEmpty()
    // A missing canonical link is accepted. Otherwise its path must name this exact subject.
    require(canonical.isBlank() || URI(canonical).path == "/subject/${match.id}/") { "豆瓣条目不匹配" }
    // The full hidden summary is preferred over the short one.
    val summary = document.selectFirst("#link-report .all.hidden")?.text()
      ?: document.selectFirst("[property=v:summary]")?.text().orEmpty()
    val poster = document.selectFirst("#mainpic img")?.absUrl("src")?.let(::posterUrl).orEmpty()
    val rating = document.selectFirst("[property=v:average]")?.text().orEmpty()
      .takeIf { text -> text.toDoubleOrNull()?.let { it in 0.0..10.0 } == true }.orEmpty()
    val pattern = Regex("(?i)IMDb\\s*:\\s*(tt[0-9]{7,10})(?![0-9])")
    val info = document.selectFirst("#info")?.text().orEmpty()
    // The lookahead rejects ids followed by more digits. If two different ids appear, the result
    // is blank.
    val imdbId = pattern.findAll(info).map { it.groupValues[1] }.distinct().toList().singleOrNull().orEmpty()
    return match.copy(
      poster = poster.ifBlank { match.poster },
      synopsis = summary,
      rating = rating,
      imdbId = imdbId
    )
  }
}
