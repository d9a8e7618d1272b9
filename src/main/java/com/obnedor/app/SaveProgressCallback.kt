/*
 * Wraps one media item and episode as a position callback that saves viewing progress through
 * `saveProgress`.
 */
package com.obnedor.app

import androidx.compose.runtime.MutableIntState
import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaItem
import com.obnedor.provider.standard.UnifiedProvider
import com.obnedor.provider.standard.ViewingLibrary

internal class SaveProgressCallback(
    private val trackingMedia: MediaItem,
    private val trackingEpisode: Episode,
    private val library: ViewingLibrary,
    private val provider: UnifiedProvider,
    private val libraryRevisionState: MutableIntState,
) : (Long) -> Unit {
    override fun invoke(position: Long) {
        saveProgress(
            media = trackingMedia,
            episode = trackingEpisode,
            library = library,
            provider = provider,
            onRevisionChange = { libraryRevisionState.intValue += 1 },
            position = position,
        )
    }
}
