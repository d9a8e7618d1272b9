/*
 * Contract for a media source, which browses home listings, searches, fetches details for an id
 * and turns a play request into a playable source. Every call suspends.
 */
package com.obnedor.core.provider

import com.obnedor.core.model.MediaDetails
import com.obnedor.core.model.MediaItem
import com.obnedor.core.model.PlayRequest
import com.obnedor.core.model.PlayableSource

interface MediaProvider {
    val id: String
    val displayName: String

    suspend fun home(): List<MediaItem>
    suspend fun search(query: String): List<MediaItem>
    suspend fun details(mediaId: String): MediaDetails
    suspend fun resolve(request: PlayRequest): PlayableSource
}
