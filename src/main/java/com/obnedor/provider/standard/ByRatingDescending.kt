package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

/**
 * Swapped arguments put the highest rating first.
 */
class ByRatingDescending : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem) =
        compareValues(b.rating, a.rating)
}
