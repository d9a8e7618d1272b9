/*
 * Tests the library codec's JSON encoding and decoding, and its upsert, which puts the newest
 * entry first. Decoding should skip bad rows rather than throw, and upsert should hold the list at
 * 500.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryCodecTest {
    private fun entry(id: String, title: String = id) = LibraryEntry(MediaItem(id, title), "[]")

    @Test fun decodeKeepsOnlyGoodDistinctRows() {
        val rows = LibraryCodec.decode("""[{"media":{"id":"a","title":"A"},"positionMs":-5}, 3, {"media":{"title":"no id"}},
            {"media":{"id":"a","title":"again"}}, {"media":{"id":"b","title":"B"},"episodeId":"正片","positionMs":90000}]""")
        // Of the five rows, the number 3 and the row without an id are dropped, and the second id
        // a is dropped as a duplicate with the first one winning, so only A and B remain; the -5
        // position is expected back as 0.
        assertEquals(listOf("A", "B"), rows.map { it.media.title })
        assertEquals(listOf(0L, 90_000L), rows.map { it.positionMs })
        assertEquals("正片", rows[1].episodeId)
        assertEquals(emptyList<LibraryEntry>(), LibraryCodec.decode("<html>"))

        val saved = listOf(entry("a").copy(episodeId = "第2集", positionMs = 1_000, savedAt = 5, unavailable = true),
            LibraryEntry(MediaItem("b", "B", year = "2019", isLive = true, rating = 7.5, popularity = 9), "[{\"key\":\"vod:x\"}]"))
        assertEquals(saved, LibraryCodec.decode(LibraryCodec.encode(saved)))
        assertNull(LibraryCodec.decode(LibraryCodec.encode(saved))[0].media.description)
    }

    @Test fun upsertMovesEntryToFrontAndKeeps500() {
        val values = (1..500).map { entry("$it") }
        val updated = LibraryCodec.upsert(values, entry("250", "new"))
        assertEquals(listOf("new", "1"), updated.take(2).map { it.media.title })
        assertEquals(500, updated.size)
        assertEquals(1, updated.count { it.media.id == "250" })
        // A new id 501 goes first and the oldest, 500, falls off the end, so 499 is last.
        val grown = LibraryCodec.upsert(values, entry("501"))
        assertEquals(listOf("501", "1"), grown.take(2).map { it.media.id })
        assertEquals("499", grown.last().media.id)
    }
}
