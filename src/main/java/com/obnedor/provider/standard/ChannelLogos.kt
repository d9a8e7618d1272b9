/*
 * Picks an HTTPS logo URL for a channel. An embedded URL, resolved against a base, wins when it
 * passes safeUrl. Otherwise a key taken from the id or title selects an entry in a bundled JSON
 * catalog, which is read once on first use.
 */
package com.obnedor.provider.standard

import java.net.URI
import java.util.Locale
import org.json.JSONObject

object ChannelLogos {
  /**
   * If the resource is missing, the catalog is empty, so every catalog lookup returns an empty
   * result.
   */
  private val catalog by lazy {
    ChannelLogos::class.java.getResourceAsStream("/channel-logos.json")?.bufferedReader()?.use {
      JSONObject(it.readText())
    } ?: JSONObject()
  }

  fun safeUrl(value: String, base: String = ""): String {
    if (value.isBlank()) return ""
    // A relative value is resolved against base. A malformed value or base fails parsing and
    // returns empty.
    val resolved = runCatching { URI(base).resolve(value) }.getOrNull() ?: return ""
    return resolved.takeIf {
      it.scheme == "https" && !it.host.isNullOrBlank() && it.userInfo == null
    }?.toString().orEmpty()
  }

  fun resolve(id: String, title: String, embedded: String = "", base: String = ""): String {
    safeUrl(embedded, base).takeIf { it.isNotBlank() }?.let { return it }
    // The key is the id text before '@'. The title is used only when that text is blank.
    val key = id.substringBefore('@').ifBlank {
      when (title.substringBefore('(').substringBefore('[').trim()) {
        "CGTN" -> "CGTN.cn"
        "Anhui TV", "安徽卫视" -> "AnhuiTV.cn"
        "Bread TV面包台", "面包台" -> "BreadTV.cn"
        else -> {
          val cctvName = Regex("CCTV-?[0-9]+\\+?", RegexOption.IGNORE_CASE)
          val bareTitle = title.substringBefore('(').substringBefore('[').trim()
          // For example, title "cctv-5+ (HD)" trims to "cctv-5+", which matches and becomes
          // "CCTV5Plus.cn".
          if (cctvName.matches(bareTitle)) {
            bareTitle.uppercase(Locale.ROOT).replace("-", "").replace("+", "Plus") + ".cn"
          } else {
            ""
          }
        }
      }
    }
    return safeUrl(catalog.optJSONObject(key)?.optString("url").orEmpty())
  }
}
