/*
 * Adapts a JSON video-on-demand endpoint to the MediaProvider interface. Every request URL comes
 * from address, which rebuilds the endpoint query around ac=detail plus the given parameters.
 * response rejects bodies that are not JSON objects, and parseItems turns the list array into
 * MediaItem values while storing raw rows that carry vod_play_url in cache. details and resolve
 * read through vod, which fills cache with an ids request on a miss, so both use the same stored
 * row. filteredPage keeps one CatalogPager per query and category in catalogs, and invalidate
 * empties both maps.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaDetails
import com.obnedor.core.model.MediaItem
import com.obnedor.core.model.PlayRequest
import com.obnedor.core.model.PlayableSource
import com.obnedor.core.provider.MediaProvider
import org.json.JSONObject
import org.jsoup.Jsoup
import java.net.URI
import java.net.URLEncoder

internal class JsonVodProvider(
    override val id: String,
    override val displayName: String,
    private val endpoint: String,
    val canSearch: Boolean = true
) : MediaProvider {
    val healthKey: String get() = "vod:$endpoint"
    // 缓存含完整剧集地址的原始条目；超过 100 项时淘汰最早的一项。
    private val cache = object : LinkedHashMap<String, JSONObject>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JSONObject>?) = size > 100
    }
    /**
     * Holds at most six pagers keyed by (query, category). The map keeps insertion order, so
     * reusing a key does not protect its pager from eviction.
     */
    private val catalogs = object : LinkedHashMap<Pair<String, String>, CatalogPager>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<String, String>, CatalogPager>?) = size > 6
    }

    suspend fun probe() {
        SourceProbe.validateVod(SourceHttp.get(address("pg" to "1"), 4000, 6000))
    }
    // 对第一页去重后的样本逐项取详情（缺少 vod_play_url 时按 ids 请求），每项最多取两条不同线路的播放源。
    suspend fun playbackSamples(): List<List<PlayableSource>> {
        // validateVod checks the raw body before it is parsed as JSON. Rows with the same vod_id
        // are dropped before sampling.
        val response = JSONObject(SourceHttp.get(address("pg" to "1"), 4000, 6000).also(SourceProbe::validateVod))
        val rows = response.getJSONArray("list")
            .let { list -> List(list.length(), list::getJSONObject).distinctBy { it.optString("vod_id") } }
        return PlaybackProbe.spread(rows).map { row ->
            val detail = if (row.has("vod_play_url")) row
            else JSONObject(SourceHttp.get(address("ids" to row.getString("vod_id")), 4000, 6000)).getJSONArray("list").getJSONObject(0)
            StandardParser.episodes(detail).distinctBy { it.first.id.substringBefore(':') }.take(2).map { it.second }
        }
    }
    suspend fun syncResponse(vararg params: Pair<String, String>) = JSONObject(SourceHttp.get(address(*params), 4000, 6000).also(SourceProbe::validateVod))
    /**
     * Unlike parseItems, this does not put anything in cache.
     */
    fun syncItems(data: JSONObject) = data.getJSONArray("list").let { list -> List(list.length(), list::getJSONObject).map(::item) }

    fun invalidate() {
        cache.clear()
        catalogs.clear()
    }

    // 保留端点 URL 中原有的其它参数，替换 ac/wd/ids/pg/t/lang，并对新参数值做 URL 编码。
    private fun address(vararg params: Pair<String, String>): String {
        // Example: for an endpoint of api.php?key=1&pg=3 and params ("pg" to "2"), base is
        // api.php, retained is [key=1], and the result is api.php?key=1&ac=detail&pg=2.
        val uri = URI(endpoint)
        val base = endpoint.substringBefore('?').substringBefore('#')
        val retained = uri.rawQuery.orEmpty().split('&')
            .filter { it.isNotBlank() && it.substringBefore('=') !in setOf("ac", "wd", "ids", "pg", "t", "lang") }
        // Because this is a map, a caller's "ac" pair replaces detail but stays first in the
        // query. Retained parameters keep their original raw encoding.
        val query = mapOf("ac" to "detail", *params).map { (key, value) ->
            "${key}=${URLEncoder.encode(value, "UTF-8")}"
        }
        return "$base?${(retained + query).joinToString("&")}"
    }

    /**
     * The subtitle joins the non-blank type, remarks and year with " · ". A NaN or infinite score
     * becomes 0.0. doubanId is kept only for 4 to 12 digits with no leading zero. releaseDate
     * falls back to vod_release_date when vod_pubdate is blank or the text "null".
     */
    private fun item(vod: JSONObject) = MediaItem(
        vod.optString("vod_id"), vod.optString("vod_name", "未命名影片"),
        listOf(vod.optString("type_name"), vod.optString("vod_remarks"), vod.optString("vod_year"))
            .filter(String::isNotBlank).joinToString(" · "),
        vod.optString("vod_pic"), providerId = id,
        language = vod.optString("vod_lang").takeUnless { it == "null" }.orEmpty(),
        category = vod.optString("type_name"), region = vod.optString("vod_area"),
        genres = vod.optString("vod_class"),
        rating = vod.optDouble("vod_score", 0.0).takeIf { it.isFinite() } ?: 0.0,
        popularity = vod.optLong("vod_hits", 0L), year = vod.optString("vod_year"),
        releaseDate = vod.optString("vod_pubdate").takeUnless { it.isBlank() || it == "null" }
            ?: vod.optString("vod_release_date"),
        doubanId = vod.optString("vod_douban_id").takeIf { it.matches(Regex("[1-9][0-9]{3,11}")) }.orEmpty()
    )

    private suspend fun response(vararg params: Pair<String, String>): JSONObject {
        val body = SourceHttp.get(address(*params)).trim()
        if (!body.startsWith("{")) {
            // A short body with no '<' becomes the error message itself. Longer or HTML-like
            // bodies get the generic message.
            throw IllegalStateException(body.takeIf { it.length < 100 && it.none { ch -> ch == '<' } }
                ?: "资源返回了网页或无法识别的数据，请切换资源")
        }
        return JSONObject(body)
    }

    // 含 vod_play_url 的原始条目登记进 cache，供详情与播放直接使用。
    private fun parseItems(data: JSONObject): List<MediaItem> =
        data.optJSONArray("list")?.let { rows -> List(rows.length()) { index ->
            val vod = rows.getJSONObject(index)
            item(vod).also { media -> if (vod.has("vod_play_url")) cache[media.id] = vod }
        } } ?: error("接口未返回片单")

    private suspend fun fetch(vararg params: Pair<String, String>) =
        parseItems(response(*params))

    suspend fun categories(): List<VodCategory> {
        // The "ac" to "list" pair overrides the default detail action.
        val data = response("ac" to "list", "pg" to "1")
        val classes = data.optJSONArray("class") ?: return emptyList()
        return List(classes.length()) { index ->
            val item = classes.getJSONObject(index)
            val name = item.optString("type_name")
            // These four top-level names get group: ids, so filteredPage filters them locally
            // instead of sending t.
            VodCategory(
                if (name in setOf("电影", "电视剧", "综艺", "动漫")) "group:$name" else item.optString("type_id"),
                name
            )
        }.filter { it.id.isNotBlank() && it.name.isNotBlank() }.distinctBy(VodCategory::id)
    }

    // 按 (关键词, 分类) 缓存分页器；group: 分类不向接口传 t，改为本地按分类名过滤，同时按语言过滤。
    suspend fun filteredPage(number: Int, query: String, category: String, language: String):
        VodPage = catalogs.getOrPut(query to category) {
            CatalogPager { page ->
                val params = buildList {
                    add("pg" to page.toString())
                    if (query.isNotBlank()) add("wd" to query)
                    if (category.isNotBlank() && !category.startsWith("group:")) add("t" to category)
                }
                val data = response(*params.toTypedArray())
                val entries = parseItems(data)
                // With pagecount present, page 3 of 3 reports no further page. Without it, any
                // non-empty page counts as having more.
                VodPage(entries, if (data.has("pagecount")) page < data.optInt("pagecount", 0) else entries.isNotEmpty())
            }
        }.page(number, language) { item ->
            VodLanguages.matches(item.language, language) &&
                (!category.startsWith("group:") || VodCategories.matches(item.category, category.substringAfter(':')))
        }

    /**
     * Goes straight to the endpoint, without catalogs and without language or group filtering.
     */
    suspend fun page(number: Int, query: String = "") =
        if (query.isBlank()) fetch("pg" to number.toString()) else fetch("pg" to number.toString(), "wd" to query)
    override suspend fun home() = page(1)
    override suspend fun search(query: String) = page(1, query)

    private suspend fun vod(id: String): JSONObject {
        // 未缓存时按 ids 请求详情，parseItems 会把结果登记进 cache。
        if (id !in cache) fetch("ids" to id)
        // If the ids response has no vod_play_url, nothing is cached and this error is raised.
        return cache[id] ?: error("该影片没有详情或已下架")
    }
    override suspend fun details(mediaId: String): MediaDetails {
        val vod = vod(mediaId)
        // Each episode pair holds the episode first and its playable source second. Only the
        // episodes go into the details.
        return MediaDetails(item(vod), StandardParser.episodes(vod).map { it.first },
            Jsoup.parse(vod.optString("vod_content")).text(), vod.optString("vod_director"),
            vod.optString("vod_actor"), vod.optString("vod_area"))
    }
    /**
     * Returns the source of the first episode whose id equals the requested one exactly.
     */
    override suspend fun resolve(request: PlayRequest) =
        StandardParser.episodes(vod(request.mediaId)).firstOrNull { it.first.id == request.episodeId }?.second
            ?: error("该集没有可直接播放的线路")
}
