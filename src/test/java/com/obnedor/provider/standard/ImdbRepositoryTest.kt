/*
 * Checks that the IMDb repository reads a rating for a Douban-verified id through both lookup
 * overloads. It also checks that the result is null for an id absent from the dump and for a live
 * item.
 */
package com.obnedor.provider.standard

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obnedor.core.model.MediaItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImdbRepositoryTest {
    // The verified id (from Douban) skips the bundled title index, whose SQLite needs the native
    // runtime that the pinned Robolectric build lacks on Arm; the rating comes from the dump that
    // the repository downloads and indexes on first use.
    @Test fun verifiedIdReadsRatingFromDownloadedDump() = runBlocking {
        val imdb = ImdbRepository.get(ApplicationProvider.getApplicationContext<Context>())
        val film = MediaItem("f07", "夜行列车", year = "2022", category = "悬疑片")
        // The film-and-id overload is expected to return the full ImdbRating: the id, the rating
        // kept as text and the vote count as a number.
        assertEquals(ImdbRating("tt9100007", "7.1", 3300), imdb.lookup(film, "tt9100007"))
        assertEquals("8.1", imdb.lookup("tt9100026")?.rating)
        // An id missing from the dump, and any live item, give nothing.
        assertEquals(null, imdb.lookup("tt0000001"))
        assertEquals(null, imdb.lookup(film.copy(isLive = true), "tt9100007"))
    }
}
