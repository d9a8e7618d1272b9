/*
 * Fetches a JSON video catalogue over HTTP, checks and parses it into Video records, and keeps the
 * result in memory for thirty minutes. load passes the fetched text to parse and replaces the
 * shared cache only when the list is not empty. identity turns a video's category and programme
 * into a hex key. providers returns a fixed list of channel providers.
 */
package com.obnedor.provider.standard

import java.security.MessageDigest
import org.json.JSONObject

object YouTubeCatalog {
    const val MIME = "application/x-youtube"
    const val URL = "https://raw.example/owner/ObnedorSources/main/youtube.json"
    data class Video(val id: String, val title: String, val programme: String, val episode: String, val category: String, val channelId: String, val channelName: String)
    private var cached: List<Video> = emptyList()
    private var savedAt = 0L

    fun parse(text: String): List<Video> {
        val root = JSONObject(text)
        require(root.getInt("schemaVersion") == 1)
        val rows = root.getJSONArray("videos")
        require(rows.length() <= 3_000)
        return (0 until rows.length()).map {
            val row = rows.getJSONObject(it)
            require(Regex("[A-Za-z0-9_-]{11}").matches(row.getString("id")))
            require(Regex("UC[A-Za-z0-9_-]{22}").matches(row.getString("channelId")))
            Video(row.getString("id"), row.getString("title"), row.getString("programme"), row.getString("episode"), row.getString("category"), row.getString("channelId"), row.getString("channelName"))
        }
    }

    /**
     * Episode is not hashed, so all episodes of one programme in one category get the same
     * 64-character key.
     */
    fun identity(video: Video): String = MessageDigest.getInstance("SHA-256")
        .digest("${video.category}|${video.programme}".toByteArray())
        .joinToString("") { "%02x".format(it) }

    suspend fun load(): List<Video> {
        val age = System.currentTimeMillis() - savedAt
        // If the clock moves back, age is negative and fails the range check, so the catalogue is
        // fetched again.
        if (cached.isNotEmpty() && age in 0 until 1_800_000) return cached
        val parsed = parse(SourceHttp.get(URL))
        // Throwing here leaves the previous cache and savedAt unchanged.
        if (parsed.isEmpty()) error("YouTube 节目目录为空")
        cached = parsed
        savedAt = System.currentTimeMillis()
        return cached
    }

    internal fun providers(): List<YouTubeProvider> = listOf(
        YouTubeProvider("youtube-cctv-drama", "YouTube · 央视电视剧", "UC7Vl0YiY0rDlovqcCFN4yTA"),
        YouTubeProvider("youtube-iqiyi-drama", "YouTube · 爱奇艺", "UCUhpu5MJQ_bjPkXO00jyxsw"),
        YouTubeProvider("youtube-iqiyi-movie", "YouTube · 爱奇艺大电影", "UCZ8ZJNzzIiDQFuGxdGTyWcQ"),
        YouTubeProvider("youtube-tencent-drama", "YouTube · 腾讯视频", "UCQatgKoA7lylp_UzvsLCgcw"),
    )
}
