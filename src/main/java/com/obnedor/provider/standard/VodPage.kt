/*
 * Pairs one page of media items with a hasMore flag.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

data class VodPage(
    val items: List<MediaItem>,
    val hasMore: Boolean,
)
