package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

/**
 * Offset paging for sections whose raw pages contain a varying number of matching
 * items. Each `page(number)` result is cached per selection key, so repeated
 * requests for an already built page return the same result.
 */
internal class CatalogPager(
    private val pageSize: Int = 20,
    private val scanLimit: Int = 10,
    private val order: Comparator<MediaItem>? = null,
    private val load: suspend (sourcePage: Int) -> VodPage,
) {
    private data class Selection(
        val pages: MutableList<VodPage> = mutableListOf(),
        val emitted: MutableSet<String> = LinkedHashSet(),
    )

    /**
     * The catalog is shared by every selection, so a source page is fetched only once and reused
     * by later keys and filters.
     */
    private val catalog = LinkedHashMap<String, MediaItem>()
    private var nextSourcePage = 1
    private var exhausted = false
    private val selections = mutableMapOf<String, Selection>()
    private var activeKey: String? = null

    suspend fun page(
        number: Int,
        key: String,
        matches: (MediaItem) -> Boolean,
    ): VodPage {
        require(number > 0)
        // Requests that repeat the active key keep their cached pages. Only a change of key
        // discards the earlier pages.
        if (activeKey != key) {
            // Switching to a selection restarts its paging from scratch.
            selections.remove(key)
        }
        activeKey = key
        val selection = selections.getOrPut(key) { Selection() }
        // Pages are built in order, so asking for page 3 first also builds pages 1 and 2.
        while (selection.pages.size < number) {
            var candidates = candidates(selection, matches)
            var scans = 0
            // Pull further source pages into the shared catalog until a full page
            // of unseen matches exists, the source ends, or the scan limit is hit.
            // Items are keyed by id, so duplicates across source pages collapse.
            while (candidates.size < pageSize && !exhausted && scans++ < scanLimit) {
                val fetched = load(nextSourcePage)
                fetched.items.forEach { catalog[it.id] = it }
                nextSourcePage++
                exhausted = !fetched.hasMore
                candidates = candidates(selection, matches)
            }

            // A page can be short or empty when the source ends or the scan limit is reached
            // first.
            val pageItems = candidates.take(pageSize)
            selection.emitted += pageItems.map { it.id }
            // More remain if matches were left over or the source has not ended, even when this
            // page came back short.
            selection.pages += VodPage(pageItems, candidates.size > pageItems.size || !exhausted)
        }
        return selection.pages[number - 1]
    }

    // Matching catalog items not yet emitted for this selection, sorted by the
    // configured order when one is given.
    private fun candidates(
        selection: Selection,
        matches: (MediaItem) -> Boolean,
    ): List<MediaItem> = catalog.values
        .filter { it.id !in selection.emitted && matches(it) }
        .let { order?.let(it::sortedWith) ?: it }
}
