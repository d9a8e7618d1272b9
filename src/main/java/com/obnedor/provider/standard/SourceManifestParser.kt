/*
 * Turns manifest JSON text into a SourceManifest by checking size, schema version and update time,
 * then building one provider per entry. Standard sources become JsonVodProvider or M3uProvider by
 * kind, and channels become YouTubeProvider. A single seen set spans both lists, so a repeated id
 * anywhere fails. Any invalid input throws rather than being skipped.
 */
package com.obnedor.provider.standard

import com.obnedor.core.provider.MediaProvider
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object SourceManifestParser {
    fun parse(text: String): SourceManifest {
        // The limit counts UTF-16 characters, 2,097,152, not bytes.
        require(text.length <= 2 * 1024 * 1024) { "片源配置过大" }
        val root = JSONObject(text)
        require(root.getInt("schemaVersion") == 1) { "片源配置版本不支持" }
        val updatedAt = root.getString("updatedAt")
        require(updatedAt.isNotBlank() && updatedAt.length <= 64) { "片源更新时间无效" }
        val sources = root.getJSONArray("sources")
        require(sources.length() in 1..500) { "片源列表为空或过大" }

        val seen = mutableSetOf<String>()
        val standardProviders: List<MediaProvider> = (0 until sources.length()).map { index ->
            val item = sources.getJSONObject(index)
            val id = item.getString("id")
            val name = item.getString("name")
            // && short-circuits, so an id is only recorded in seen once its blank and length
            // checks pass; a repeat makes add return false.
            require(id.isNotBlank() && id.length <= 160 && seen.add(id)) { "片源标识重复或无效" }
            require(name.isNotBlank() && name.length <= 200) { "片源名称无效" }
            val url = item.getString("url")
            val parsed = URI(url)
            // Rejects non-HTTPS schemes, a missing host and any user-info part.
            require(parsed.scheme == "https" && !parsed.host.isNullOrBlank() && parsed.userInfo == null) { "片源地址必须为 HTTPS" }
            when (item.getString("kind")) {
                "json-vod" -> JsonVodProvider(id, name, url, item.optBoolean("canSearch", true))
                "m3u" -> M3uProvider(id, name, url)
                else -> error("片源类型尚未适配")
            }
        }
        // Without an explicit channel list, fall back to the built-in YouTube catalog
        val youtubeProviders = root.optJSONArray("youtubeChannels")
            ?.let { channels: JSONArray ->
                require(channels.length() <= 50)
                (0 until channels.length()).map { index ->
                    val item = channels.getJSONObject(index)
                    val channelId = item.getString("channelId")
                    // "UC" plus 22 characters gives a 24-character id.
                    require(channelId.matches(Regex("""UC[A-Za-z0-9_-]{22}""")))
                    val providerId = "youtube:$channelId"
                    // A standard source whose id is "youtube:" plus this channelId also trips this
                    // check.
                    require(seen.add(providerId))
                    YouTubeProvider(providerId, "YouTube · ${item.getString("name")}", channelId)
                }
            } ?: YouTubeCatalog.providers()

        // Standard providers precede YouTube ones in the result.
        return SourceManifest(updatedAt, standardProviders + youtubeProviders)
    }
}
