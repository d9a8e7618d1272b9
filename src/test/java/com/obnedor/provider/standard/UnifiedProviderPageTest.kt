/*
 * Checks that a unified provider's page merges what every answering source returns and skips a
 * source that throws. It fails, with a message meant for the user, only when no source answers.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem
import com.obnedor.core.model.PlayRequest
import com.obnedor.core.provider.MediaProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric, because the failure crosses coroutines, whose stack-trace recovery reads android.os.Build.
@RunWith(RobolectricTestRunner::class)
class UnifiedProviderPageTest {
    private class Source(override val id: String, private val items: List<MediaItem>?) : MediaProvider {
        override val displayName = id
        override suspend fun home() = items ?: error("down")
        override suspend fun search(query: String) = home()
        override suspend fun details(mediaId: String) = TODO()
        override suspend fun resolve(request: PlayRequest) = TODO()
    }
    private fun movie(id: String, title: String, category: String = "剧情片") = MediaItem(id, title, category = category, year = "2023")

    @Test
    fun pageMergesWorkingSourcesAndFailsOnlyWhenNoneAnswer() = runBlocking {
        val provider = UnifiedProvider()
        provider.updateSources(listOf(
            Source("a", listOf(movie("1", "长河落日"), movie("2", "深海回声", "预告片"))),
            Source("b", listOf(movie("9", "长河落日"), movie("8", "海上钢琴"))),
            Source("broken", null),
        ))
        val page = provider.page(false, 1, category = "group:电影")
        // Under group:电影 the 预告片 item is left out, and the two 长河落日 from a and b merge into one
        // item, which sourceCount reports as carried by 2 sources.
        assertEquals(setOf("长河落日", "海上钢琴"), page.items.map { it.title }.toSet())
        assertEquals(2, provider.sourceCount(page.items.first { it.title == "长河落日" }.id))

        provider.updateSources(listOf(Source("broken", null)))
        val failure = runCatching { provider.page(false, 1) }.exceptionOrNull()
        assertEquals("节目源暂时无法连接，保留缓存节目", failure?.message)
    }
}
