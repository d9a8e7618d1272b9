package com.obnedor.app

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaDetails
import com.obnedor.core.model.MediaItem
import com.obnedor.core.model.PlayableSource
import com.obnedor.feature.player.PlayerScreen
import com.obnedor.provider.standard.LibraryEntry
import com.obnedor.provider.standard.UnifiedProvider
import com.obnedor.provider.standard.ViewingLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private fun automaticFallback(
    scope: CoroutineScope,
    provider: UnifiedProvider,
    library: ViewingLibrary,
    selected: MediaItem?,
    playing: PlayableSource?,
    episode: Episode?,
    switchingSource: Boolean,
    failedUrls: MutableSet<String>,
    failedRoutes: MutableSet<String>,
    fallbackPosition: () -> Long?,
    fallbackAttempts: () -> Int,
    position: Long,
    onSwitchingChange: (Boolean) -> Unit,
    onFallbackPositionChange: (Long?) -> Unit,
    onRevisionChange: () -> Unit,
    onAttemptsChange: (Int) -> Unit,
    onPlaybackNoticeChange: (String?) -> Unit,
    onJobChange: (Job?) -> Unit,
    onPlayingChange: (PlayableSource?) -> Unit,
    onEpisodeChange: (Episode?) -> Unit
) {
    val media = selected ?: return
    val currentEpisode = episode ?: return
    val currentSource = playing ?: return
    // A failure reported while a switch is already running is dropped, so only one search runs at
    // a time and nothing is added to the failed sets.
    if (switchingSource) return
    // The failed route and URL are recorded before the search so findNextSource can skip them; the
    // sets persist across attempts.
    failedRoutes += provider.playbackRoute
    failedUrls += currentSource.url
    // Live streams restart at 0; other media resume where playback failed.
    onFallbackPositionChange(if (media.isLive) 0L else position)
    if (!media.isLive) {
        // The failure point is saved so leaving during the switch still keeps the resume position.
        library.record(
            LibraryEntry(
                item = media,
                snapshot = provider.snapshot(media.id),
                lastEpisodeId = currentEpisode.id,
                positionMs = position
            )
        )
        onRevisionChange()
    }
    // The count is checked before it is incremented, so at most three searches start (counts 0, 1,
    // 2); the fourth failure gives up.
    if (fallbackAttempts() >= 3) {
        onPlayingChange(null)
        onEpisodeChange(null)
        onPlaybackNoticeChange("自动切换未找到稳定片源，请稍后重试或手动选择节目源。")
        return
    }
    onSwitchingChange(true)
    // Incremented before launch, so the log below reports the updated count.
    onAttemptsChange(fallbackAttempts() + 1)
    onJobChange(scope.launch {
        try {
            // A timeout after 60 s also yields null and is handled the same as finding no source.
            val next = withTimeoutOrNull(60_000) {
                findNextSource(provider, media, currentEpisode, failedRoutes, failedUrls)
            }
            if (next == null) {
                onPlayingChange(null)
                onEpisodeChange(null)
                onPlaybackNoticeChange("自动切换未找到稳定片源，请稍后重试或手动选择节目源。")
            } else {
                onPlayingChange(next)
                Log.i(
                    "ObnedorPlayback",
                    "switched to alternative attempt=${fallbackAttempts()} position=${fallbackPosition()}"
                )
            }
        } catch (error: CancellationException) {
            // Cancellation from back() must propagate rather than show the failure notice.
            throw error
        } catch (_: Exception) {
            onPlayingChange(null)
            onEpisodeChange(null)
            onPlaybackNoticeChange("自动切换未找到稳定片源，请稍后重试或手动选择节目源。")
        } finally {
            // Cleared on every exit path, including cancellation.
            onSwitchingChange(false)
        }
    })
}

private fun back(
    playing: PlayableSource?,
    episode: Episode?,
    onSelected: (MediaItem?) -> Unit,
    onDetails: (MediaDetails?) -> Unit,
    onPlaying: (PlayableSource?) -> Unit,
    onEpisode: (Episode?) -> Unit,
    onSourceId: (String) -> Unit,
    onPlaybackNotice: (String?) -> Unit,
    onSwitchingChange: (Boolean) -> Unit,
    fallbackJob: Job?
) {
    fallbackJob?.cancel()
    // Cleared right away instead of waiting for the cancelled job's finally block.
    onSwitchingChange(false)
    // Back has two levels: first leave the player and keep the selection, then clear the
    // selection.
    if (playing != null || episode != null) {
        onPlaying(null)
        onEpisode(null)
    } else {
        onSelected(null)
        onDetails(null)
        onSourceId("")
        onPlaybackNotice(null)
    }
}

private fun exitHandler(
    selected: MediaItem?,
    playing: PlayableSource?,
    episode: Episode?,
    fallbackJob: Job?,
    onSwitchingChange: (Boolean) -> Unit,
    onPlayingChange: (PlayableSource?) -> Unit,
    onEpisodeChange: (Episode?) -> Unit,
    onSelectedChange: (MediaItem?) -> Unit,
    onDetailsChange: (MediaDetails?) -> Unit,
    onSourceIdChange: (String) -> Unit,
    onPlaybackNoticeChange: (String?) -> Unit,
    onExitDialogChange: (Boolean) -> Unit
) {
    // The exit dialog appears only when nothing is selected or playing.
    if (selected == null && playing == null) onExitDialogChange(true)
    else back(
        playing = playing,
        episode = episode,
        onSelected = onSelectedChange,
        onDetails = onDetailsChange,
        onPlaying = onPlayingChange,
        onEpisode = onEpisodeChange,
        onSourceId = onSourceIdChange,
        onPlaybackNotice = onPlaybackNoticeChange,
        onSwitchingChange = onSwitchingChange,
        fallbackJob = fallbackJob
    )
}

private fun saveProgress(
    library: ViewingLibrary,
    provider: UnifiedProvider,
    media: MediaItem?,
    episode: Episode?,
    position: Long,
    onRevisionChange: () -> Unit
) {
    if (media == null || episode == null) return
    library.record(
        LibraryEntry(
            item = media,
            snapshot = provider.snapshot(media.id),
            lastEpisodeId = episode.id,
            positionMs = if (media.isLive) 0L else position
        )
    )
    onRevisionChange()
}

// Player for the current source; playback failures switch to an alternative source automatically.
@Composable
private fun PlaybackContent(
    failedRoutes: MutableSet<String>,
    provider: UnifiedProvider,
    failedUrls: MutableSet<String>,
    library: ViewingLibrary,
    scope: CoroutineScope,
    resumeEntry: LibraryEntry?,
    trackingMedia: MediaItem?,
    trackingEpisode: Episode?,
    playing: MutableState<PlayableSource?>,
    selected: MutableState<MediaItem?>,
    episode: MutableState<Episode?>,
    switchingSource: MutableState<Boolean>,
    fallbackPosition: MutableState<Long?>,
    libraryRevision: MutableIntState,
    fallbackAttempts: MutableIntState,
    playbackNotice: MutableState<String?>,
    fallbackJob: MutableState<Job?>,
    details: MutableState<MediaDetails?>,
    sourceId: MutableState<String>
) {
    // Only composed while a source is playing; throws otherwise.
    val source = checkNotNull(playing.value)
    // The state holders are read when a failure occurs, not captured at composition, so the lambda
    // sees the current values.
    val onFailure = remember(failedRoutes, provider, failedUrls, library, scope) {
        { position: Long ->
            automaticFallback(
                scope = scope,
                provider = provider,
                library = library,
                selected = selected.value,
                playing = playing.value,
                episode = episode.value,
                switchingSource = switchingSource.value,
                failedUrls = failedUrls,
                failedRoutes = failedRoutes,
                fallbackPosition = { fallbackPosition.value },
                fallbackAttempts = { fallbackAttempts.intValue },
                position = position,
                onSwitchingChange = { switchingSource.value = it },
                onFallbackPositionChange = { fallbackPosition.value = it },
                onRevisionChange = { libraryRevision.intValue += 1 },
                onAttemptsChange = { fallbackAttempts.intValue = it },
                onPlaybackNoticeChange = { playbackNotice.value = it },
                onJobChange = { fallbackJob.value = it },
                onPlayingChange = { playing.value = it },
                onEpisodeChange = { episode.value = it }
            )
        }
    }
    val notice = if (switchingSource.value) "片源卡顿或播放失败，正在切换…" else null
    // A pending fallback position takes precedence over the saved resume point, then 0.
    val startPosition = fallbackPosition.value ?: resumeEntry?.positionMs ?: 0L
    // Rebuilt when the tracked media or episode changes, so progress is saved against the right
    // episode.
    val onProgress = remember(trackingMedia, trackingEpisode, library, provider) {
        { position: Long ->
            saveProgress(library, provider, trackingMedia, trackingEpisode, position) {
                libraryRevision.intValue += 1
            }
        }
    }
    // No keys are needed because fallbackJob.value is read on each call, so the current job is
    // cancelled.
    val onBack = remember {
        {
            back(
                playing = playing.value,
                episode = episode.value,
                onSelected = { selected.value = it },
                onDetails = { details.value = it },
                onPlaying = { playing.value = it },
                onEpisode = { episode.value = it },
                onSourceId = { sourceId.value = it },
                onPlaybackNotice = { playbackNotice.value = it },
                onSwitchingChange = { switchingSource.value = it },
                fallbackJob = fallbackJob.value
            )
        }
    }
    PlayerScreen(source, true, onFailure, notice, startPosition, onProgress, onBack)
}
