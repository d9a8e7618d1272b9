/*
 * Adapts the shared playback state holders to a plain `(Long) -> Unit` callback. It holds the two
 * failure sets, provider, library, coroutine scope and every state holder from construction. On
 * each call it hands them, with the incoming position, to the top-level `automaticFallback`
 * function. So a caller needing only a position-taking function can start that call without
 * knowing any of those dependencies.
 */
package com.obnedor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaItem
import com.obnedor.core.model.PlayableSource
import com.obnedor.provider.standard.UnifiedProvider
import com.obnedor.provider.standard.ViewingLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Private, so only code in this file can build it; each parameter is stored unchanged and passed
 * by the same name to `automaticFallback`.
 */
private class AutomaticFallbackCallback(
    private val failedRoutes: MutableSet<String>,
    private val provider: UnifiedProvider,
    private val failedUrls: MutableSet<String>,
    private val library: ViewingLibrary,
    private val scope: CoroutineScope,
    private val selectedState: MutableState<MediaItem?>,
    private val episodeState: MutableState<Episode?>,
    private val playingState: MutableState<PlayableSource?>,
    private val switchingSourceState: MutableState<Boolean>,
    private val fallbackPositionState: MutableState<Long?>,
    private val libraryRevisionState: MutableIntState,
    private val fallbackAttemptsState: MutableIntState,
    private val playbackNoticeState: MutableState<String?>,
    private val fallbackJobState: MutableState<Job?>,
) : (Long) -> Unit {
    override fun invoke(position: Long) {
        // Every argument except `position` is the value fixed at construction, so repeated calls
        // share the same sets and state holders.
        automaticFallback(
            failedRoutes = failedRoutes,
            provider = provider,
            failedUrls = failedUrls,
            library = library,
            scope = scope,
            selectedState = selectedState,
            episodeState = episodeState,
            playingState = playingState,
            switchingSourceState = switchingSourceState,
            fallbackPositionState = fallbackPositionState,
            libraryRevisionState = libraryRevisionState,
            fallbackAttemptsState = fallbackAttemptsState,
            playbackNoticeState = playbackNoticeState,
            fallbackJobState = fallbackJobState,
            position = position,
        )
    }
}
