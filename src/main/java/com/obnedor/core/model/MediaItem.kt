/*
 * One programme as search and list screens carry it. Only id and title are required; every other
 * field defaults to empty, null, false or zero.
 */
package com.obnedor.core.model

data class MediaItem(
    val id: String,
    val title: String,
    val description: String? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val providerId: String = "",
    val language: String = "",
    val category: String = "",
    val year: String = "",
    val doubanId: String = "",
    val isLive: Boolean = false,
    val rating: Double = 0.0,
    val popularity: Long = 0,
    val region: String = "",
    val genres: String = "",
    val releaseDate: String = "",
)
