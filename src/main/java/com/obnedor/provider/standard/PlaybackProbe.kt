/*
 * Checks whether a playable source really delivers media by downloading only a bounded prefix of
 * each HTTP resource. verify reads the source URL and, for an HLS playlist, follows the first
 * variant of a master playlist. In a media playlist it then checks each key and init map and the
 * first segment. A response that is not a playlist must itself look like MPEG-TS or MP4 bytes.
 * quality reports the tallest declared RESOLUTION and otherwise falls back to
 * ProgrammeIdentity.quality. spread and accepts let callers probe a sample of items and judge the
 * sample by majority.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.PlayableSource
import java.net.URI
import java.net.URL
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PlaybackProbe {
    data class Response(val url: String, val bytes: ByteArray)

    /**
     * Picks five evenly spaced items, keeping the first and last; with 6 items lastIndex is 5, so
     * the indices are 0, 1, 2, 3 and 5.
     */
    fun <T> spread(items: List<T>): List<T> {
        if (items.size <= 5) return items
        return (0..4).map { items[(items.lastIndex) * it / 4] }
    }

    /**
     * At least half must be true: 2 of 4 passes because 4 >= 4, and 1 of 3 fails because 2 < 3; an
     * empty list fails.
     */
    fun accepts(results: List<Boolean>): Boolean = results.isNotEmpty() && results.count { it } * 2 >= results.size

    suspend fun quality(source: PlayableSource): Int {
        val response = fetchPrefix(source.url, source.headers, 65_536)
        val text = response.bytes.toString(Charsets.UTF_8)
        // Takes the height from each match, so 1280x720 and 1920x1080 yield 1080.
        val declared = Regex("RESOLUTION=\\d+x(\\d+)", RegexOption.IGNORE_CASE)
            .findAll(text).mapNotNull { it.groupValues[1].toIntOrNull() }.maxOrNull()
        return declared ?: ProgrammeIdentity.quality(source.url)
    }

    suspend fun verify(
        source: PlayableSource,
        fetch: suspend (String, Map<String, String>, Int) -> Response = ::fetchPrefix,
    ) {
        // The depth counter limits master-to-variant nesting, so a playlist loop fails instead of
        // recursing forever.
        suspend fun walk(url: String, depth: Int) {
            check(depth <= 3) { "播放列表嵌套过深" }
            val response = fetch(url, source.headers, 256 * 1024)
            val text = response.bytes.toString(Charsets.UTF_8)
                .trimStart('\uFEFF', ' ', '\r', '\n')
            if (!text.startsWith("#EXTM3U")) {
                check(mediaBytes(response.bytes)) { "播放地址不是可识别的媒体" }
                return
            }
            val lines = text.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
            val first = lines.firstOrNull { !it.startsWith("#") } ?: error("空播放列表")
            if (lines.any { it.startsWith("#EXT-X-STREAM-INF:") }) {
                // Relative URIs resolve against the URL the connection finished on, so they still
                // work after a redirect.
                walk(absolute(response, first), depth + 1)
                return
            }
            check(lines.any { it.startsWith("#EXTINF:") }) { "没有媒体分片" }
            for (line in lines.filter { it.startsWith("#EXT-X-KEY:") || it.startsWith("#EXT-X-MAP:") }) {
                if (line.contains("METHOD=NONE")) continue
                // A key or map line without a quoted URI is skipped rather than rejected.
                val value = Regex("URI=\"([^\"]+)\"").find(line)?.groupValues?.get(1) ?: continue
                val data = fetch(absolute(response, value), source.headers, 4096).bytes
                // An AES-128 key is exactly 16 bytes
                if (line.startsWith("#EXT-X-KEY:")) check(data.size == 16) { "加密密钥不可用" }
                else check(mediaBytes(data)) { "初始化分片不可用" }
            }
            // Only the first segment is probed, and only its first 4096 bytes.
            val data = fetch(absolute(response, first), source.headers, 4096).bytes
            val encrypted = lines.any { it.startsWith("#EXT-X-KEY:") && it.contains("METHOD=AES-128") }
            // Encrypted bytes carry no readable TS sync or box header, so here only the size and a
            // non-text start are checked.
            check(if (encrypted) data.size >= 188 && !looksLikeText(data) else mediaBytes(data)) {
                "媒体分片不可用"
            }
        }
        walk(source.url, 0)
    }

    fun mediaBytes(bytes: ByteArray): Boolean {
        // 188 bytes is one TS packet; HTML or JSON error pages are rejected before any header
        // test.
        if (bytes.size < 188 || looksLikeText(bytes)) return false
        // MPEG-TS sync byte at the start of two consecutive 188-byte packets
        if (bytes.size > 376 && bytes[0] == 0x47.toByte() && bytes[188] == 0x47.toByte()) return true
        // An MP4 box starts with a 4-byte size followed by a 4-character type.
        return bytes.size >= 8 && bytes.copyOfRange(4, 8).toString(Charsets.US_ASCII) in
            setOf("ftyp", "styp", "moof", "moov", "mdat")
    }

    private fun looksLikeText(bytes: ByteArray): Boolean {
        // Only the first 64 bytes are inspected, after leading whitespace is trimmed.
        val head = bytes.take(64).toByteArray().toString(Charsets.UTF_8).trimStart().lowercase()
        return head.startsWith("<") || head.startsWith("{") || head.startsWith("[")
    }

    private fun absolute(response: Response, path: String): String = URI(response.url).resolve(path).toString()

    private suspend fun fetchPrefix(url: String, headers: Map<String, String>, limit: Int): Response =
        withContext(Dispatchers.IO) {
            // Any scheme other than http or https makes require throw before a connection is
            // opened.
            require(URI(url).scheme in setOf("https", "http"))
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 4000
            connection.readTimeout = 6000
            connection.setRequestProperty("User-Agent", "ObnedorUnified/0.2")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            try {
                // A non-2xx status throws, with the status code in the message.
                check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
                val buffer = ByteArray(limit)
                val received = connection.inputStream.use { stream ->
                    var total = 0
                    // A single read may return fewer bytes than asked, so the loop runs until the
                    // limit or end of stream, and the copy below drops the unused tail.
                    while (total < limit) {
                        val count = stream.read(buffer, total, limit - total)
                        if (count < 0) break
                        total += count
                    }
                    total
                }
                Response(connection.url.toString(), buffer.copyOf(received))
            } finally {
                connection.disconnect()
            }
        }
}
