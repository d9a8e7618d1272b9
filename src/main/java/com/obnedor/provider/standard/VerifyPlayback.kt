/*
 * Wrapper that passes a source to PlaybackProbe.verify and returns Unit.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.PlayableSource

suspend fun verifyPlayback(source: PlayableSource) {
    PlaybackProbe.verify(source)
}
