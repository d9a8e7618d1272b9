/*
 * Checks automaticFallback against five fake routes ordered by height. Each call stands for a
 * playback failure at a later position and switches to an untried route through the playing
 * callback. This repeats until the attempt limit ends playback with a notice and the last position
 * is kept in history.
 */
package com.obnedor.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obnedor.core.model.PlayRequest
import com.obnedor.core.model.PlayableSource
import com.obnedor.provider.standard.FakeRouteSource
import com.obnedor.provider.standard.ViewingLibrary
import com.obnedor.provider.standard.unifiedOver
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutomaticFallbackTest {
    @Test fun fallbackSwitchesToUntriedRoutesAtMostThreeTimes() = runBlocking {
        // Each height names a route s<height> whose playlist URL carries that number, in the order
        // the test expects them tried.
        val heights = listOf(2160, 1080, 720, 576, 480)
        val (provider, media) = unifiedOver(heights.map { FakeRouteSource("s$it", "https://s$it.test/$it/index.m3u8") })
        val episode = provider.details(media.id).episodes.single()
        val library = ViewingLibrary(ApplicationProvider.getApplicationContext<Context>())
        var playing: PlayableSource? = provider.resolve(PlayRequest(media.id, episode.id))
        val played = mutableListOf(playing!!.url)
        // The two failure sets automaticFallback keeps across calls; the test only passes them
        // along.
        val failed = mutableSetOf<String>() to mutableSetOf<String>()
        var attempts = 0
        var notice: String? = null
        var job: Job? = null
        // Four failures one minute apart; after each one, the newly playing URL, if any, is
        // appended to played.
        for (position in listOf(60_000L, 120_000L, 180_000L, 240_000L)) {
            automaticFallback(this, provider, library, media, playing, episode, false, failed.first, failed.second, { null }, { attempts },
                position, {}, {}, {}, { attempts = it }, { notice = it }, { job = it }, { playing = it }, {})
            // Any switch started in a job handed back through the callback is joined, so playing
            // settles before the next round.
            job?.join()
            playing?.let { played += it.url }
        }
        // The fourth failure gives up although the 480 route was never tried.
        assertEquals(heights.take(4).map { "https://s$it.test/$it/index.m3u8" }, played)
        assertEquals(null, playing)
        assertEquals("自动切换未找到稳定片源，请稍后重试或手动选择节目源。", notice)
        // History keeps 240_000, the position of the last failure.
        assertEquals(240_000L, library.entries("history").single { it.media.id == media.id }.positionMs)
    }
}
