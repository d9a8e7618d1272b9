/*
 * Checks CatalogPager, which builds pages of 24 from a source whose pages hold 10 items and
 * overlap by one. It drops the repeated items and keeps pages per key. The loads counter shows
 * whether a call went to the source again.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogPagerTest {
    // 50 items in source pages of 10; each page repeats the last item of the one before.
    private var loads = 0
    private fun source(page: Int): VodPage {
        loads++
        val ids = (maxOf(0, (page - 1) * 10 - 1) until minOf(50, page * 10)).map { MediaItem("m$it", "片$it") }
        return VodPage(ids, page < 5)
    }
    private fun ids(page: VodPage) = page.items.map { it.id.removePrefix("m").toInt() }

    @Test
    fun pagesOf24AcrossShortSourcePagesWithoutDuplicates() = runBlocking {
        val pager = CatalogPager(24, 10) { source(it) }
        val pages = (1..3).map { pager.page(it, "all") { true } }
        // Without overlaps there are 50 items, so page 3 holds only 48 and 49 and ends with
        // hasMore false.
        assertEquals(listOf((0..23).toList(), (24..47).toList(), listOf(48, 49)), pages.map(::ids))
        assertEquals(listOf(true, true, false), pages.map { it.hasMore })
        // With a scan limit a page may come back short, but more remain.
        val limited = CatalogPager(24, 2) { source(it) }.page(1, "all") { true }
        assertEquals(20, limited.items.size)
        assertTrue(limited.hasMore)
    }

    @Test
    fun sameKeyReusesPagesAndAnotherKeyRestarts() = runBlocking {
        val pager = CatalogPager(24, 10) { source(it) }
        val first = pager.page(1, "all") { true }
        val loaded = loads
        assertSame(first, pager.page(1, "all") { true })
        assertEquals(loaded, loads)
        val even = pager.page(1, "even") { it.id.removePrefix("m").toInt() % 2 == 0 }
        // The even ids from 0 to 46 fill one page of 24.
        assertEquals((0..46 step 2).toList(), ids(even))
        assertTrue(even.hasMore)
        // Back on the first key its paging starts over from the shared catalogue, without refetching.
        val again = loads
        assertEquals(ids(first), ids(pager.page(1, "all") { true }))
        assertEquals((24..47).toList(), ids(pager.page(2, "all") { true }))
        assertEquals(again, loads)
        // Only 48 remains for page 2 of the even key, so nothing is left after it.
        assertFalse(pager.page(2, "even") { it.id.removePrefix("m").toInt() % 2 == 0 }.hasMore)
    }
}
