/*
 * Orders items by rating, highest first, with any nulls sorting last.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

class RatingComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem) = compareValues(b.rating, a.rating)
}
