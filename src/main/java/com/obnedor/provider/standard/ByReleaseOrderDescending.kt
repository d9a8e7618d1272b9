package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

/**
 * Swapped arguments put the largest ReleaseOrder key first.
 */
class ByReleaseOrderDescending : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem) = compareValues(
        ReleaseOrder.key(b),
        ReleaseOrder.key(a),
    )
}
