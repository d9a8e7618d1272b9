package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

/**
 * Swapped arguments put the highest rating first; non-MediaItem elements throw ClassCastException.
 */
class ByRatingDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues((b as MediaItem).rating, (a as MediaItem).rating)
}
