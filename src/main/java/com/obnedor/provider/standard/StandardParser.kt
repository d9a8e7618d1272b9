package com.obnedor.provider.standard

import com.obnedor.core.model.Episode
import com.obnedor.core.model.PlayableSource
import java.net.URI
import org.json.JSONObject

object StandardParser {
    /**
     * Lines of vod_play_from/vod_play_url are split by "$$$", episodes by "#", name and URL by "$".
     * Each episode id is "line:index", so the part before ':' names its line.
     */
    fun episodes(vod: JSONObject): List<Pair<Episode, PlayableSource>> {
        val lines = vod.optString("vod_play_url").split("$$$")
        return lines.flatMapIndexed { line, text ->
            text.split('#').map(String::trim).filter(String::isNotEmpty).mapIndexedNotNull { index, part ->
                val url = part.substringAfter('$').trim()
                if (runCatching { URI(url).scheme }.getOrNull() !in setOf("http", "https")) return@mapIndexedNotNull null
                val name = if ('$' in part) part.substringBefore('$').trim() else "第${index + 1}集"
                Episode("$line:$index", name) to PlayableSource(url)
            }
        }
    }

    /**
     * #EXTINF gives title, tvg-id, tvg-logo and group-title; #EXTVLCOPT gives request headers for
     * the next stream URL.
     */
    fun m3u(text: String, base: String): List<StreamEntry> {
        val entries = mutableListOf<StreamEntry>()
        var info: String? = null
        val headers = linkedMapOf<String, String>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> { info = line; headers.clear() }
                line.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                    val (name, value) = line.substringAfter(':').split('=', limit = 2).let { it[0].trim().lowercase() to it.getOrElse(1) { "" }.trim() }
                    when (name) {
                        "http-user-agent" -> headers["User-Agent"] = value
                        "http-referrer", "http-referer" -> headers["Referer"] = value
                        "http-origin" -> headers["Origin"] = value
                    }
                }
                line.isEmpty() || line.startsWith("#") -> Unit
                else -> {
                    val url = runCatching { URI(base).resolve(line).toString() }.getOrDefault(line)
                    val extinf = info.orEmpty()
                    fun attribute(name: String) = Regex("""$name="([^"]*)"""", RegexOption.IGNORE_CASE).find(extinf)?.groupValues?.get(1).orEmpty()
                    val title = extinf.substringAfterLast(',', "").trim().ifBlank { attribute("tvg-name").ifBlank { url } }
                    val id = attribute("tvg-id")
                    if (url.startsWith("http://") || url.startsWith("https://")) entries += StreamEntry(
                        title, url, attribute("group-title").ifBlank { "直播" }, headers.toMap(), id,
                        ChannelLogos.resolve(id, title, attribute("tvg-logo"), base),
                    )
                    info = null
                    headers.clear()
                }
            }
        }
        return entries
    }
}
