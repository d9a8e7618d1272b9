/*
 * Fetches a URL as UTF-8 text on the IO dispatcher, with a byte-order mark stripped from the
 * start. It throws on a scheme other than http or https, on a non-2xx status, or on a body over 8
 * MiB. The connection is released whether or not the read succeeds.
 */
package com.obnedor.provider.standard

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SourceHttp {
  suspend fun get(url: String, connectMs: Int = 12_000, readMs: Int = 18_000) = withContext(Dispatchers.IO) {
    require(URI(url).scheme in setOf("http", "https")) { "不支持的资源地址" }
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = connectMs
    connection.readTimeout = readMs
    connection.setRequestProperty("User-Agent", "ObnedorUnified/0.2")
    try {
      check(connection.responseCode in 200..299) { "资源返回 HTTP ${connection.responseCode}" }
      connection.inputStream.use { input -> input.readBytesLimited(8_388_608).toString(Charsets.UTF_8).removePrefix("\uFEFF") }
    } finally {
      connection.disconnect()
    }
  }
  internal fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
      val count = read(buffer)
      if (count < 0) break
      // The size is checked before each write, so a body of exactly limit bytes passes and one
      // more byte throws.
      check(output.size() + count <= limit) { "资源响应过大" }
      output.write(buffer, 0, count)
    }
    return output.toByteArray()
  }
}
