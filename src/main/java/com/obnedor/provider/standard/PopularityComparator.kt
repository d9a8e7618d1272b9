/*
 * Orders items by popularity, highest first, with any nulls sorting last.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

class PopularityComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem) = compareValues(b.popularity, a.popularity)
}
