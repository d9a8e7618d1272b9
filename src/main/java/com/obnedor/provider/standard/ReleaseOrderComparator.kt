/*
 * Orders items by ReleaseOrder.key in descending order, with any null keys sorting last.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

class ReleaseOrderComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem) = compareValues(ReleaseOrder.key(b), ReleaseOrder.key(a))
}
