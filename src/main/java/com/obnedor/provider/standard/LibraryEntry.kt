/*
 * Immutable record tying a media item to its origins, episode, playback position, save time and
 * availability.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

data class LibraryEntry(
    val media: MediaItem,
    val origins: String,
    val episodeId: String = "",
    val positionMs: Long = 0,
    val savedAt: Long = 0,
    val unavailable: Boolean = false,
)
