/*
 * Refreshes cached catalogue entries and the viewing library from each media source, and drops
 * items that a source has stopped returning. synchronize asks due() using stored success and
 * attempt times, records an attempt, and collects earlier entries from the cache, history and
 * favorites. It then fetches from at most two sources at a time; each source yields a
 * CatalogueDelta, or null if it fails. The deltas are merged into every cache spec and applied to
 * the library. Per-source time cursors and miss counters live in the same profile storage.
 */
package com.obnedor.provider.standard

import android.content.Context
import android.util.Log
import com.obnedor.core.model.MediaItem
import com.obnedor.core.provider.MediaProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class CatalogueSynchronizer(context: Context, profile: Int = 1) {
    private val state = ProfileStorage.open(context, "catalogue_sync", profile)

    fun due(now: Long = System.currentTimeMillis()): Boolean =
        CatalogueSyncPolicy.due(state.getLong("success", 0L), state.getLong("attempt", 0L), now)

    suspend fun synchronize(
        sources: List<MediaProvider>,
        cache: CatalogueCache,
        library: ViewingLibrary
    ): Boolean {
        // Returns without recording an attempt when there is nothing to fetch or the policy says
        // it is too early.
        if (sources.isEmpty() || !due()) return false
        val now = System.currentTimeMillis()
        // The attempt is stored before any fetching, so a run where every source fails still
        // counts for due().
        state.edit().putLong("attempt", now).apply()
        // These earlier entries show which item ids each source contributed before, giving oldIds
        // for the miss check.
        val origins = cache.specs().flatMap { cache.load(it.key).entries } +
            library.entries("history") + library.entries("favorites")

        val limiter = Semaphore(2)
        val deltas = coroutineScope {
            // Sources that share a probe key are fetched only once.
            sources.distinctBy(SourceProbe::key).map { source -> async {
                limiter.withPermit { try { val key = SourceProbe.key(source)
                    val oldIds = origins.flatMap(CatalogueReconcile::origins)
                        .filter { it.optString("key") == key }.map { it.getJSONObject("item").getString("id") }.toSet()
                    val updated = linkedMapOf<String, MediaItem>()
                    val recentItems = mutableListOf<MediaItem>()
                    val observedMissing = linkedSetOf<String>()
                    when (source) {
                        is JsonVodProvider -> {
                            val provider = JsonVodProvider(source.id, source.displayName, source.healthKey.removePrefix("vod:"), source.canSearch)
                            // With no stored cursor, the window starts one day before now.
                            val last = state.getLong("source:$key", now - 86_400_000L)
                            // Whole hours since the cursor plus two, with a floor of two. Example:
                            // 5.5 h ago gives 19,800,000 / 3,600,000 = 5, then 5 + 2 = 7.
                            val hours = (((now - last).coerceAtLeast(0L) / 3_600_000L) + 2).coerceAtLeast(2)
                            var page = 1
                            var response = provider.syncResponse("h" to hours.toString(), "pg" to page.toString())
                            while (true) {
                                val items = provider.syncItems(response); recentItems += items
                                items.forEach { updated[it.id] = it }
                                // Without a pagecount, an empty page is taken as the last one, and
                                // a full page implies one more.
                                val total = response.optInt("pagecount", if (items.isEmpty()) page else page + 1)
                                if (page >= total || items.isEmpty()) break
                                // Throwing here lands in the catch below, so the cursor and cache
                                // for this source stay as they were.
                                check(page < 100) { "更新范围尚未抓取完，保留同步起点" }
                                page += 1
                                response = provider.syncResponse("h" to hours.toString(), "pg" to page.toString())
                            }
                            // The anchor is an id expected to exist. It is added to each id query
                            // so that an empty answer is not read as every id being gone.
                            val anchor = recentItems.firstOrNull()?.id ?: provider.syncItems(provider.syncResponse("pg" to "1")).firstOrNull()?.id
                            if (oldIds.isNotEmpty()) {
                                checkNotNull(anchor) { "缺少有效节目作为查询校验，保留旧节目" }
                                // Old ids are queried in batches of ten, each with the anchor
                                // added.
                                oldIds.chunked(10).forEach { chunk ->
                                    val checked = provider.syncResponse("ids" to (chunk + anchor).distinct().joinToString(","))
                                    val returned = provider.syncItems(checked)
                                    // A result that is paged or shorter than its total aborts this
                                    // source, so no ids are marked missing.
                                    check(checked.optInt("pagecount", 1) <= 1 && checked.optInt("total", returned.size) <= returned.size) {
                                        "ID 查询结果不完整，保留旧节目"
                                    }
                                    observedMissing += CatalogueSyncPolicy.validatedMissing(chunk.toSet(), returned.map(MediaItem::id).toSet(), anchor)
                                    returned.forEach { updated[it.id] = it }
                                }
                            }
                        }
                        is YouTubeProvider -> { recentItems += source.home(); recentItems.forEach { updated[it.id] = it }; observedMissing += oldIds - updated.keys }
                        is M3uProvider -> { val fresh = M3uProvider(source.id, source.displayName, source.healthKey.removePrefix("m3u:")); recentItems += fresh.home(); recentItems.forEach { updated[it.id] = it }; observedMissing += oldIds - updated.keys }
                        else -> return@withPermit null
                    }
                    // An id is removed only after two runs in a row find it missing. Example:
                    // missing once gives count 1 and it is kept; missing again gives 2 and it is
                    // removed. Any sighting clears the counter.
                    val removed = linkedSetOf<String>(); val editor = state.edit()
                    oldIds.forEach { id -> val missKey = "missing:$key:$id"
                        if (id in observedMissing) { val count = state.getInt(missKey, 0) + 1; editor.putInt(missKey, count); if (count >= 2) removed += id }
                        else editor.remove(missKey)
                    }
                    // The cursor moves forward only when the source finished without an exception.
                    editor.putLong("source:$key", now).apply()
                    CatalogueDelta(key, source.id, updated, removed, recentItems)
                } catch (error: CancellationException) { throw error } catch (error: Exception) {
                    // Cancellation is rethrown; any other error skips this source, leaving its
                    // cache entries and miss counters unchanged.
                    Log.i("ObnedorSync", "${source.id}: retained cache (${error.javaClass.simpleName})"); null
                } }
            } }.awaitAll().filterNotNull()
        }
        if (deltas.isEmpty()) return false
        cache.beginSyncCommit()
        cache.specs().forEach { spec ->
            val current = cache.load(spec.key)
            val merged = CatalogueReconcile.merge(current.entries, deltas, spec)
            // Pages, filters and query are written back unchanged; only the entries are merged.
            cache.save(spec.key, spec.section, merged, current.pages, spec.filters, spec.query)
        }
        // When apply returns null, the library keeps its current value.
        library.applyChanges { CatalogueReconcile.apply(it, deltas, true) ?: it }
        // The success time moves forward only when every distinct source produced a delta.
        if (deltas.size == sources.distinctBy(SourceProbe::key).size) state.edit().putLong("success", now).apply()
        Log.i("ObnedorSync", "syncedSources=${deltas.size} refreshed=${deltas.sumOf { it.updated.size }} removed=${deltas.sumOf { it.removed.size }}")
        // True means at least one source's changes were applied.
        return true
    }
}
