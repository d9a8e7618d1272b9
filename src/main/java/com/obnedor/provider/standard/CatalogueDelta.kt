/*
 * Groups one provider's catalogue change under a key: a map of updated items, removed strings and
 * recent items.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

data class CatalogueDelta(
    val key: String,
    val providerId: String,
    val updated: Map<String, MediaItem>,
    val removed: Set<String>,
    val recent: List<MediaItem>
)
