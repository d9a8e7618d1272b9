/*
 * Turns a media item into a normalized lookup key and accepts a lookup result only when it names
 * exactly one valid id.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem

data class ImdbTitleKey(val name: String, val year: String, val kind: String?) {
    companion object {
        fun from(item: MediaItem): ImdbTitleKey? {
            if (item.isLive || !item.year.matches(Regex("[0-9]{4}"))) return null
            // Keeps only lowercased letters and digits, so "The Matrix!" becomes "thematrix"; if
            // nothing is left, no key is made.
            val name = item.title.lowercase().filter(Char::isLetterOrDigit).ifBlank { return null }
            val kind = when (ProgrammeIdentity.kind(item)) {
                "电影" -> "movie"
                "剧", "综艺" -> "series"
                else -> null
            }
            return ImdbTitleKey(name, item.year, kind)
        }

        /**
         * Repeated rows for one id count once, but two different ids give null.
         */
        fun uniqueId(candidates: List<String>): String? = candidates.distinct().singleOrNull()?.takeIf { ImdbRatingIndex.validId(it) }
    }
}
