/*
 * Merges several media providers into one catalogue by grouping each source's items under a shared
 * programme identity key, then picks among those per-source variants for details and playback.
 * Browsing goes through a CatalogPager cached per browse key. details must run for a media id
 * before resolve, because it fills routes (episode title to candidate routes across sources) and
 * choices. resolveAvailable filters those routes, resolves and ranks them by quality, returns the
 * first that passes the playback check, and records its route key and label. The most recent page
 * call sets editionFilters, which then applies to later details and resolve calls.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaDetails
import com.obnedor.core.model.MediaItem
import com.obnedor.core.model.PlayRequest
import com.obnedor.core.model.PlayableSource
import com.obnedor.core.provider.MediaProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject

/**
 * verifyPlayback rejects a source by throwing; resolveAvailable treats any non-cancellation
 * exception from it as a failed route and moves on.
 */
class UnifiedProvider(
    internal val qualityProbe: suspend (PlayableSource) -> Int = ::probeQuality,
    private val verifyPlayback: suspend (PlayableSource) -> Unit = PlaybackProbe::verify
) : MediaProvider {
    override val id = "unified"; override val displayName = "全部可用节目源"
    internal var sources: List<MediaProvider> = emptyList()
    internal data class Variant(val provider: MediaProvider, val item: MediaItem)
    /**
     * Maps an identity key to variants keyed by "providerId:itemId", so re-adding the same item
     * from the same provider replaces the earlier entry instead of duplicating it; insertion order
     * decides which active variant details starts from.
     */
    private val groups = LinkedHashMap<String, LinkedHashMap<String, Variant>>()
    internal data class Route(val variant: Variant, val episode: Episode)
    /**
     * Media id to normalised episode title to every route that can play that episode.
     */
    private val routes = LinkedHashMap<String, Map<String, List<Route>>>()
    private val pagers = LinkedHashMap<String, CatalogPager>(); private val choices = LinkedHashMap<String, List<ProgrammeSource>>()
    private var editionFilters = BrowseFilters()
    var preferredSource = ""
    var playbackLabel = ""; private set
    internal val limit = Semaphore(3); var playbackRoute = ""; private set

    /**
     * Leaves choices, editionFilters and preferredSource untouched.
     */
    fun invalidateCatalogue() { pagers.clear(); groups.clear(); routes.clear(); sources.filterIsInstance<JsonVodProvider>().forEach { it.invalidate() } }
    /**
     * Keeps the first provider for each SourceProbe key; pagers are cleared only if the key list
     * or its order changes, while groups stay and variants of dropped providers are hidden by
     * active().
     */
    fun updateSources(values: List<MediaProvider>) { val next = values.distinctBy(SourceProbe::key); if (sources.map(SourceProbe::key) != next.map(SourceProbe::key)) pagers.clear(); sources = next }

    /**
     * Provider "a", item "x", episode "1" gives "a|x|1", the format playbackRoute holds and
     * excludedRoutes is matched against.
     */
    private fun routeKey(value: Route) = "${value.variant.provider.id}|${value.variant.item.id}|${value.episode.id}"
    private fun Variant.key() = "${provider.id}:${item.id}"
    private fun active(value: Variant) = sources.any { it.id == value.provider.id }
    internal fun add(provider: MediaProvider, item: MediaItem): MediaItem {
        val key = ProgrammeIdentity.key(item); groups.getOrPut(key) { linkedMapOf() }.let { it[Variant(provider, item).key()] = Variant(provider, item) }
        // For live items, "News (720p)" or "News (Geo-blocked)" becomes "News".
        val title = if (item.isLive) Regex("""\s*\((?:\d+[pi]|[Gg]eo-[Bb]locked)\)""").replace(item.title, "").trim() else item.title
        return item.copy(id = key, title = title, providerId = id)
    }
    /**
     * Counts distinct active providers, so two variants from one provider count once.
     */
    fun sourceCount(mediaId: String) = groups[mediaId].orEmpty().values.filter(::active).map { it.provider.id }.distinct().size
    fun sourceChoices(mediaId: String) = choices[mediaId].orEmpty().filter { value -> sources.any { it.id == value.id } }

    fun snapshot(mediaId: String) = JSONArray(groups[mediaId].orEmpty().values.map {
        JSONObject().put("provider", it.provider.id).put("key", SourceProbe.key(it.provider)).put("item", LibraryCodec.media(it.item))
    }).toString()
    /**
     * Rows whose key matches no current source are skipped; any parse error silently abandons the
     * remaining rows. Each variant is stored under both its computed identity key and the saved
     * media id.
     */
    fun restore(entry: LibraryEntry) { runCatching {
        val rows = JSONArray(entry.origins)
        for (i in 0 until rows.length()) { val row = rows.getJSONObject(i); sources.firstOrNull { SourceProbe.key(it) == row.optString("key") }?.let { provider ->
            val item = LibraryCodec.media(row.getJSONObject("item")); add(provider, item); groups.getOrPut(entry.media.id) { linkedMapOf() }[Variant(provider, item).key()] = Variant(provider, item)
        } }
    } }

    override suspend fun home() = page(false, 1).items
    override suspend fun search(query: String) = page(false, 1, query).items
    suspend fun page(live: Boolean, number: Int, query: String = "", category: String = "", language: String = "", filters: BrowseFilters = BrowseFilters()): VodPage {
        editionFilters = if (live) BrowseFilters(liveOnly = true, promotedOnly = true) else filters
        // The same combination of these values reuses one pager and whatever pages it has already
        // loaded.
        val key = listOf(live, query, category, language, filters.encode()).joinToString("|")
        val paged = pagers.getOrPut(key) {
            val ordering = when {
                // Live listings get no ordering.
                live -> null
                filters.sort == "片源评分" -> ByRatingDescending()
                filters.sort == "片源热度" -> ByPopularityDescending()
                else -> ByReleaseOrderDescending()
            }
            val load = PagedResultsLoader(filters, this@UnifiedProvider, query, live, category, language)
            CatalogPager(24, 2, ordering, load::invoke)
        }
        return paged.page(number, "all") { true }
    }

    override suspend fun details(mediaId: String): MediaDetails {
        val existing = groups[mediaId]?.values?.firstOrNull(::active) ?: error("节目暂不可用，请返回刷新")
        // For on-demand items, every searchable JsonVodProvider not yet in the group is searched
        // concurrently to add more variants before details load.
        if (!existing.item.isLive) coroutineScope { sources.filterIsInstance<JsonVodProvider>().filter { it.canSearch && groups[mediaId]?.values?.any { value -> value.provider.id == it.id } != true }.map { async { searchAndAdd(it, existing, mediaId) } }.awaitAll() }
        // The group exists here because existing was taken from it.
        val loaded = loadAllDetails(groups[mediaId]!!.values.filter { active(it) && editionFilters.acceptsEdition(it.item) })
        if (loaded.isEmpty()) error("节目详情暂时无法加载，请重试")
        choices[mediaId] = loaded.map { ProgrammeSource(it.first.provider.id, it.first.provider.displayName) }.distinctBy { it.id }
        val episodeRoutes = linkedMapOf<String, MutableList<Route>>()
        loaded.forEach { (variant, loadedDetails) ->
            loadedDetails.episodes.forEach { episode ->
                val title = if (variant.item.isLive) "观看直播" else ProgrammeIdentity.episode(episode.title)
                episodeRoutes.getOrPut(title) { mutableListOf() } += Route(variant, episode)
            }
        }
        routes[mediaId] = episodeRoutes
        val first = loaded.first().second
        return first.copy(item = first.item.copy(id = mediaId, providerId = id),
            episodes = episodeRoutes.filterValues { value -> preferredSource.isBlank() || value.any { it.variant.provider.id == preferredSource } }
                .keys.map { Episode(it, it) })
    }

    override suspend fun resolve(request: PlayRequest) = resolveAvailable(request)

    suspend fun resolveAvailable(
        request: PlayRequest,
        excludedRoutes: Set<String> = emptySet(),
        excludedUrls: Set<String> = emptySet(),
        automaticFallback: Boolean = false
    ): PlayableSource {
        val candidates = routes[request.mediaId]?.get(request.episodeId).orEmpty().filter {
            // With automaticFallback, preferredSource is ignored.
            active(it.variant) && editionFilters.acceptsEdition(it.variant.item) && (automaticFallback || preferredSource.isBlank() || it.variant.provider.id == preferredSource) && routeKey(it) !in excludedRoutes
        }
        val resolved = coroutineScope { resolveAvailableResolved(candidates, this@UnifiedProvider, excludedUrls) }.sortedWith(QualityScoreDescending())
        for ((route, source, quality) in resolved) {
            try {
                // Sources with the YouTube MIME type are returned without verification.
                if (source.mimeType != YouTubeCatalog.MIME) verifyPlayback(source)
                playbackRoute = routeKey(route)
                playbackLabel = "${route.variant.provider.displayName}${if (quality > 0) " · ${quality}p" else " · 清晰度未标注"}"
                return source
            } catch (error: CancellationException) { throw error } catch (_: Exception) {}
        }
        error("当前集的播放线路均不可用，请选择其他节目或更新节目源")
    }
}
