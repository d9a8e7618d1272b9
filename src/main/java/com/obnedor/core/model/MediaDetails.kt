/*
 * A programme's details: the item plus episodes, synopsis and credits.
 */
package com.obnedor.core.model

data class MediaDetails(
    val item: MediaItem,
    val episodes: List<Episode> = emptyList(),
    val synopsis: String = "",
    val director: String = "",
    val cast: String = "",
    val region: String = "",
)
