package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

/**
 * Swapped arguments put the highest popularity first.
 */
class ByPopularityDescending : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem) =
        compareValues(b.popularity, a.popularity)
}
