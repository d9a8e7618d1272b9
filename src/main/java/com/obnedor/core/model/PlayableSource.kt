/*
 * A stream URL with optional MIME type, request headers and subtitles.
 */
package com.obnedor.core.model

data class PlayableSource(
    val url: String,
    val mimeType: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val subtitles: List<SubtitleTrack> = emptyList(),
)
