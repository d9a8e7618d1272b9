/*
 * Tests the standard parser on two text formats: M3U playlists, read into stream entries, and a
 * VOD row's vod_play_url, read into episodes paired with playable addresses.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.Episode
import com.obnedor.core.model.PlayableSource
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StandardParserTest {
    @Test fun m3uReadsAttributesHeadersAndResolvesRelativeAddresses() {
        val playlist = """
            #EXTM3U
            #EXTINF:-1 tvg-id="AnhuiTV.cn" tvg-logo="logo/ah.png" group-title="卫视",安徽卫视
            #EXTVLCOPT:http-referrer=https://live.test/
            #EXTVLCOPT:http-user-agent=Box/1.0
            ahtv/index.m3u8
            #EXTINF:-1 tvg-id="CCTV1.cn@HD",CCTV-1
            https://cdn.test/cctv1.m3u8
            #EXTINF:-1,电台
            rtmp://radio.test/live
        """.trimIndent()
        // Relative stream and logo paths resolve against the playlist's folder, and the EXTVLCOPT
        // referrer and user agent become Referer and User-Agent headers. A missing group-title
        // becomes 直播, and the rtmp entry is dropped.
        assertEquals(listOf(
            StreamEntry("安徽卫视", "https://live.test/lists/ahtv/index.m3u8", "卫视",
                mapOf("Referer" to "https://live.test/", "User-Agent" to "Box/1.0"), "AnhuiTV.cn", "https://live.test/lists/logo/ah.png"),
            // No logo of its own: the bundled catalogue's logo for the id before '@'.
            StreamEntry("CCTV-1", "https://cdn.test/cctv1.m3u8", "直播", emptyMap(), "CCTV1.cn@HD", "https://live.example/logo/CCTV1.cn.png"),
        ), StandardParser.m3u(playlist, "https://live.test/lists/channels.m3u"))
    }

    @Test fun episodesSplitLinesAndDropNonHttpEntries() {
        // Lines split on $$$, episodes on # and name from address on $, and ids read line:index,
        // so b's film is 1:0. That film's missing name becomes 第1集, and the magnet entry is left
        // out.
        val vod = JSONObject().put("vod_play_url", "第1集\$https://a.test/1.m3u8#第2集\$https://a.test/2.m3u8\$\$\$https://b.test/full.m3u8#预告\$magnet:?xt=1")
        assertEquals(listOf(
            Episode("0:0", "第1集") to PlayableSource("https://a.test/1.m3u8"),
            Episode("0:1", "第2集") to PlayableSource("https://a.test/2.m3u8"),
            Episode("1:0", "第1集") to PlayableSource("https://b.test/full.m3u8"),
        ), StandardParser.episodes(vod))
    }
}
