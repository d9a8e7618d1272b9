/*
 * Tests how the unified provider picks a playback route among sources that carry the same
 * programme. unifiedOver registers one-episode fake sources, adds each item and returns the merged
 * item with its details loaded.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaDetails
import com.obnedor.core.model.MediaItem
import com.obnedor.core.model.PlayRequest
import com.obnedor.core.model.PlayableSource
import com.obnedor.core.provider.MediaProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A source carrying one film whose single episode ("01") plays from url.
class FakeRouteSource(override val id: String, val url: String) : MediaProvider {
    override val displayName = "${id}站"
    val item = MediaItem("$id-7", "测试片", year = "2024", category = "剧情片", providerId = id)
    override suspend fun home() = listOf(item)
    override suspend fun search(query: String) = listOf(item)
    override suspend fun details(mediaId: String) = MediaDetails(item, listOf(Episode("e$id", "01")))
    override suspend fun resolve(request: PlayRequest) = PlayableSource(url)
}

// A unified provider over the sources, with the programme's details loaded; quality comes from
// the URL and URLs in broken fail the playback check.
fun unifiedOver(sources: List<FakeRouteSource>, broken: Set<String> = emptySet()): Pair<UnifiedProvider, MediaItem> = runBlocking {
    // The first function rates a route by the quality in its URL, and the second fails the
    // playback check by throwing for any URL in broken.
    val provider = UnifiedProvider({ ProgrammeIdentity.quality(it.url) }, { check(it.url !in broken) })
    provider.updateSources(sources)
    val media = sources.map { provider.add(it, it.item) }.first()
    // Each source's single episode 01 is expected to merge into one episode named 第1集.
    assertEquals(listOf(Episode("第1集", "第1集")), provider.details(media.id).episodes)
    provider to media
}

@RunWith(RobolectricTestRunner::class)
class UnifiedProviderResolveTest {
    private val a = FakeRouteSource("a", "https://a.test/720/index.m3u8")
    private val b = FakeRouteSource("b", "https://b.test/1080/index.m3u8")
    private val c = FakeRouteSource("c", "https://c.test/480/index.m3u8")

    @Test fun resolveTakesBestVerifiedRouteAndHonoursExclusionsAndPreference() = runBlocking {
        val broken = mutableSetOf<String>()
        val (provider, media) = unifiedOver(listOf(a, b, c), broken)
        val request = PlayRequest(media.id, "第1集")
        // Of 720, 1080 and 480, b's 1080 route wins, and the label joins b's display name with
        // that quality.
        assertEquals(b.url, provider.resolve(request).url)
        assertEquals("b站 · 1080p", provider.playbackLabel)
        val best = provider.playbackRoute
        // Excluding the chosen route, or only its URL, falls back to the next best, a at 720.
        assertEquals(a.url, provider.resolveAvailable(request, excludedRoutes = setOf(best)).url)
        assertEquals(a.url, provider.resolveAvailable(request, excludedUrls = setOf(b.url)).url)
        broken += listOf(b.url, a.url)
        assertEquals(c.url, provider.resolve(request).url)
        broken.clear()

        provider.preferredSource = "c"
        assertEquals(c.url, provider.resolve(request).url)
        // With c preferred, excluding its route while allowing automatic fallback yields b, the
        // best of the rest.
        assertEquals(b.url, provider.resolveAvailable(request, setOf(provider.playbackRoute), automaticFallback = true).url)
        // Without automatic fallback, excluding c's URL fails, so a and b, though working, are not
        // used here.
        val none = assertThrows(IllegalStateException::class.java) {
            runBlocking { provider.resolveAvailable(request, excludedUrls = setOf(c.url)) }
        }
        assertEquals("当前集的播放线路均不可用，请选择其他节目或更新节目源", none.message)
    }
}
