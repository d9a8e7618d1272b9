/*
 * Looks up Douban metadata for a media item and caches it in private SharedPreferences under a
 * title|year|doubanId key. lookup holds one of two semaphore permits while fetch runs on the IO
 * dispatcher. fetch returns a schema-2 record under 24 hours old; otherwise it queries the suggest
 * endpoint, tries the details page and stores a timestamped record. On errors it falls back to
 * partial or stale cached data. cached reads stored data without network or age checks.
 */
package com.obnedor.provider.standard

import android.content.Context
import android.content.SharedPreferences
import com.obnedor.core.model.MediaItem
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/** 豆瓣简介/IMDb 编号查询，本地缓存。 */
class DoubanRepository(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("douban_metadata", Context.MODE_PRIVATE)
    /**
     * Two permits, so a third concurrent lookup suspends until one finishes.
     */
    private val requests = Semaphore(2)
    suspend fun lookup(item: MediaItem): DoubanMetadata? = requests.withPermit { fetch(item) }

    private suspend fun fetch(item: MediaItem): DoubanMetadata? = withContext(Dispatchers.IO) {
        // Must match the key built in cached(), or cached() misses entries written here.
        val key = "${item.title}|${item.year}|${item.doubanId}"
        val cached = prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // A fresh record without data returns null, so a failed match is not retried for 24 hours;
        // a missing saved time reads as 0 and counts as stale.
        if (cached != null && cached.optInt("schema") == 2 &&
            System.currentTimeMillis() - cached.optLong("saved") < 24 * 60 * 60 * 1000L
        ) {
            // 24 小时内直接命中缓存
            return@withContext cached.optJSONObject("data")?.let { decode(it) }
        }
        var metadata: DoubanMetadata? = null
        try {
            val suggest = SourceHttp.get(
                "https://movie.douban.com/j/subject_suggest?q=${URLEncoder.encode(item.title, "UTF-8")}"
            )
            val match = DoubanParser.match(suggest, item)
            metadata = match
            if (match != null) {
                // 详情页失败时保留搜索建议中的结果
                try {
                    metadata = DoubanParser.details(SourceHttp.get(match.url), match)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                }
            }
            // 缓存最多约 200 条，满时按保存时间淘汰最旧的 20 条；搜索请求失败不写缓存
            val record = JSONObject()
                .put("schema", 2)
                .put("saved", System.currentTimeMillis())
            metadata?.let { record.put("data", encode(it)) }
            val editor = prefs.edit()
            // Only a new key triggers eviction: with 200 entries, 20 are removed and one is added,
            // leaving 181.
            if (prefs.all.size >= 200 && !prefs.contains(key)) {
                prefs.all.entries.sortedBy {
                    // Values that do not parse as JSON sort as saved at 0, so they are evicted
                    // first.
                    val json = runCatching { JSONObject(it.value.toString()) }.getOrNull()
                    json?.optLong("saved") ?: 0L
                }.take(20).forEach { editor.remove(it.key) }
            }
            editor.putString(key, record.toString()).apply()
            metadata
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Stale data is used here whatever its age or schema.
            metadata ?: cached?.optJSONObject("data")?.let {
                runCatching { decode(it) }.getOrNull()
            }
        }
    }

    private fun encode(metadata: DoubanMetadata) = JSONObject()
        .put("id", metadata.id).put("title", metadata.title).put("year", metadata.year).put("poster", metadata.poster)
        .put("synopsis", metadata.synopsis).put("rating", metadata.rating).put("imdbId", metadata.imdbId)

    /**
     * id, title, year and poster are required, and getString throws when one is missing.
     */
    private fun decode(json: JSONObject) = DoubanMetadata(
        json.getString("id"), json.getString("title"), json.getString("year"), json.getString("poster"),
        json.optString("synopsis"), json.optString("rating"), json.optString("imdbId")
    )
    fun cached(item: MediaItem): DoubanMetadata? {
        return runCatching {
            prefs.getString("${item.title}|${item.year}|${item.doubanId}", null)
                ?.let { JSONObject(it).optJSONObject("data")?.let(::decode) }
        }.getOrNull()
    }
}
