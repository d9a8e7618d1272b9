/*
 * Runs the source manifest parser on hand-built JSON, checking the providers it yields and, for
 * invalid input, the exact exception message. The helpers wrap comma-joined sources in a manifest
 * of the given schema version. Each source is json-vod at an https address unless told otherwise.
 */
package com.obnedor.provider.standard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SourceManifestParserTest {
    private fun manifest(sources: String, extra: String = "", version: Int = 1) =
        """{"schemaVersion":$version,"updatedAt":"2026-12-01T00:00:00Z","sources":[$sources]$extra}"""
    private fun source(id: String, url: String = "https://$id.example/api.php/provide/vod/", kind: String = "json-vod") =
        """{"id":"$id","name":"站 $id","kind":"$kind","url":"$url"}"""

    @Test
    fun parsesSourcesAndFallsBackToBuiltInYouTubeChannels() {
        val parsed = SourceManifestParser.parse(manifest(source("vod-a") + "," + source("live", "https://live.example/a.m3u", "m3u")))
        // With no youtubeChannels key, the listed sources come first, in order, followed by the
        // built-in YouTube catalogue's providers; the m3u source becomes an M3uProvider.
        assertEquals(listOf("vod-a", "live") + YouTubeCatalog.providers().map { it.id }, parsed.providers.map { it.id })
        assertTrue(parsed.providers[1] is M3uProvider)
        val own = SourceManifestParser.parse(
            manifest(source("vod-a"), ""","youtubeChannels":[{"channelId":"UC${"a".repeat(22)}","name":"频道"}]"""),
        )
        // Channels given in the manifest replace the built-in ones, and each becomes a provider
        // whose id is youtube: plus its 24-character channel id starting with UC.
        assertEquals(listOf("vod-a", "youtube:UC${"a".repeat(22)}"), own.providers.map { it.id })
    }

    @Test
    fun rejectsUnsafeOrInvalidManifests() {
        val https = "片源地址必须为 HTTPS"
        val bad = listOf(
            manifest(source("a", "http://a.example/api")) to https,
            manifest(source("a", "https://user:pw@a.example/api")) to https,
            manifest(source("a", "https:///api")) to https,
            manifest(source("a") + "," + source("a", "https://b.example/api")) to "片源标识重复或无效",
            manifest(source("a"), version = 2) to "片源配置版本不支持",
            manifest("") to "片源列表为空或过大",
            manifest(source("a", kind = "ftp-vod")) to "片源类型尚未适配",
            manifest(source("a"), ""","youtubeChannels":[{"channelId":"UCshort","name":"频道"}]""") to "Failed requirement.",
            """{"schemaVersion":1}""" to "No value for updatedAt",
        )
        // A parse that succeeds gives a null message and so fails the check, which reports the
        // manifest text.
        bad.forEach { (text, message) ->
            assertEquals(text, message, runCatching { SourceManifestParser.parse(text) }.exceptionOrNull()?.message)
        }
    }
}
