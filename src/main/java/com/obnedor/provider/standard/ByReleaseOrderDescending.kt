package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

/**
 * Swapped arguments put the largest ReleaseOrder key first; non-MediaItem elements throw
 * ClassCastException.
 */
class ByReleaseOrderDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(
        ReleaseOrder.key(b as MediaItem),
        ReleaseOrder.key(a as MediaItem),
    )
}
