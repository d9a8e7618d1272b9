package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

/**
 * Swapped arguments put the highest popularity first; non-MediaItem elements throw
 * ClassCastException.
 */
class ByPopularityDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues((b as MediaItem).popularity, (a as MediaItem).popularity)
}
