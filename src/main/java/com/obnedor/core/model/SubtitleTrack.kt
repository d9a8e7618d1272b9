package com.obnedor.core.model

/**
 * A null mimeType makes ObnedorPlayer load the track as WebVTT.
 */
data class SubtitleTrack(
    val url: String,
    val language: String? = null,
    val label: String? = null,
    val mimeType: String? = null,
)
