/*
 * Asks for the playable source of one episode of one programme.
 */
package com.obnedor.core.model

data class PlayRequest(val mediaId: String, val episodeId: String)
