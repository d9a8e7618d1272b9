/*
 * Fetches one upstream page from a single source while holding a permit of limit, so concurrent
 * fetches stay capped. It then narrows the items by filters and category and passes each through
 * add.
 */
package com.obnedor.provider.standard

import com.obnedor.core.provider.MediaProvider
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.withPermit

internal suspend fun UnifiedProvider.fetchResults(
    mediaProvider: MediaProvider,
    query: String,
    upstreamPage: Int,
    category: String,
    language: String,
    completedSources: AtomicInteger,
    live: Boolean,
    filters: BrowseFilters
): VodPage = limit.withPermit {
    try {
        val result = if (mediaProvider is JsonVodProvider) {
            if (query.isNotBlank() && !mediaProvider.canSearch) {
                // Sources without search support: filter the plain page by title instead.
                val matches = mediaProvider.page(upstreamPage).filter {
                    it.title.contains(query, ignoreCase = true)
                }
                // Title matching reports more pages only for pages 1 and 2, so page 3 ends the
                // scan.
                VodPage(matches, upstreamPage < 3)
            } else {
                mediaProvider.filteredPage(upstreamPage, query, category, language)
            }
        } else if (upstreamPage != 1) {
            // Other sources have no paging, so only page 1 returns items.
            VodPage(emptyList(), false)
        } else {
            VodPage(if (query.isBlank()) mediaProvider.home() else mediaProvider.search(query), false)
        }
        // Counted only once the fetch succeeds, so a source whose fetch throws is never counted.
        completedSources.incrementAndGet()
        VodPage(
            result.items
                .filter { item ->
                    live || (filters.matches(item) && (category.isBlank() || VodCategories.matches(item.category, category.removePrefix("group:"))))
                }
                .map { add(mediaProvider, it) },
            result.hasMore
        )
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of becoming an empty page.
        throw error
    } catch (e: Exception) {
        VodPage(emptyList(), false)
    }
}
