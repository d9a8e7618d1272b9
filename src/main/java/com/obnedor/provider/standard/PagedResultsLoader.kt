/*
 * Loads one upstream page of results by fetching every matching source concurrently, then merging,
 * de-duplicating and sorting their items. Only sources that report success are counted, and the
 * page fails when none did.
 */
package com.obnedor.provider.standard

import com.obnedor.core.provider.MediaProvider
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal class PagedResultsLoader(
    private val filters: BrowseFilters,
    private val provider: UnifiedProvider,
    private val query: String,
    private val live: Boolean,
    private val category: String,
    private val language: String,
) {
    suspend operator fun invoke(upstreamPage: Int): VodPage = coroutineScope {
        var completedSources = 0
        // Live requests use only M3uProvider sources and all other requests use only the non-M3U
        // sources; if none match, nothing completes and the check below throws.
        val results = provider.sources
            .filter { it is M3uProvider == live }
            .map { async { provider.fetchSourcePage(it, query, upstreamPage, category, language, filters, live) { completedSources++ } } }.awaitAll()
        // Throws IllegalStateException instead of returning an empty page when no source
        // succeeded.
        if (completedSources <= 0) error("节目源暂时无法连接，保留缓存节目")
        val hasMore = results.any { it.hasMore }
        // Keeps the first item per id in source order, so sources A [x, y] and B [y, z] give [x,
        // y, z] with y from A.
        val items = results.flatMap { it.items }.distinctBy { it.id }
        // Each recognised sort label picks a descending comparator; any other value keeps the
        // merged order.
        val sorted =
            when (filters.sort) {
                "片源热度" -> items.sortedWith(
                    ByPopularityDescending()
                )

                "片源评分" -> items.sortedWith(
                    ByRatingDescending()
                )

                "发行时间" -> items.sortedWith(
                    ByReleaseOrderDescending()
                )

                else -> items
            }
        VodPage(
            sorted,
            hasMore,
        )
    }

    /**
     * Gives fetchResults a fresh counter per call and fires onSuccess once after it returns, only
     * when the counter moved above zero.
     */
    private companion object {
        // A source that fails yields an empty page and is not counted as completed.
        suspend fun UnifiedProvider.fetchSourcePage(
            source: MediaProvider,
            query: String,
            page: Int,
            category: String,
            language: String,
            filters: BrowseFilters,
            live: Boolean,
            onSuccess: () -> Unit
        ): VodPage =
            AtomicInteger().let { completed ->
                fetchResults(source, query, page, category, language, completed, live, filters).also { if (completed.get() > 0) onSuccess() }
            }
    }
}
