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
    @Test fun titleMatchesBundledIndexAndRatingComesFromDownloadedDump() = runBlocking {
        val imdb = ImdbRepository.get(ApplicationProvider.getApplicationContext<Context>())
        val film = MediaItem("f07", "夜行列车", year = "2022", category = "悬疑片")
        assertEquals(ImdbRating("tt9100007", "7.1", 3300), imdb.lookup(film))
        // Another year matches no bundled title; a verified id skips the title match.
        assertEquals(null, imdb.lookup(film.copy(year = "2021")))
        assertEquals("8.1", imdb.lookup(film.copy(year = "2021"), "tt9100026")?.rating)
    }
}
