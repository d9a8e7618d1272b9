/*
 * Hosts the app's Compose entry screen and the handlers that drive its source browser and player.
 * The activity decides TV mode and shows ProfileApp, which rebuilds the source UI for each
 * profile. The state lives in MutableState holders that the caller creates and passes into these
 * functions; they read and write them and own none. A player failure runs automaticFallback: it
 * marks the failed route and URL, saves progress, then searches for another source in a job that
 * back() can cancel. Remote-friendly button wrappers add a focus outline so a D-pad user can see
 * which control is focused.
 */
package com.obnedor.app

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaDetails
import com.obnedor.core.model.MediaItem
import com.obnedor.core.model.PlayRequest
import com.obnedor.core.model.PlayableSource
import com.obnedor.core.provider.MediaProvider
import com.obnedor.feature.player.PlayerScreen
import com.obnedor.provider.standard.BrowseFilters
import com.obnedor.provider.standard.BrowsePreferences
import com.obnedor.provider.standard.DoubanMetadata
import com.obnedor.provider.standard.DoubanRepository
import com.obnedor.provider.standard.LibraryEntry
import com.obnedor.provider.standard.ProfileSelection
import com.obnedor.provider.standard.SourceHealth
import com.obnedor.provider.standard.SourceManifest
import com.obnedor.provider.standard.SourceSubscription
import com.obnedor.provider.standard.UnifiedProvider
import com.obnedor.provider.standard.ViewingLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The activity's only job is to set up the theme and TV mode and then show ProfileApp. Closing the
 * app goes through finish().
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is true only when the system reports the television UI mode type. Phones, tablets
        // and other mode types all give false.
        val television = (getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        setContent {
            MaterialTheme(colorScheme = TuaoColors) {
                // TV mode is on when the build flag forces it or the device is a television. It is
                // provided once at the root, so every composable below reads the same value.
                CompositionLocalProvider(LocalTvMode provides (BuildConfig.FORCE_TV_MODE || television)) {
                    // Exiting the profile UI finishes the activity.
                    ProfileApp(onExit = { finish() })
                }
            }
        }
    }
}

/**
 * The default of false applies to any composable read outside the provider, so it then behaves as
 * on a phone. Because the local is static, a change would recompose the whole subtree; here it is
 * set once per setContent.
 */
val LocalTvMode = staticCompositionLocalOf { false }

// A focused control gets a visible outline, so the remote's position shows.
fun Modifier.tvFocus(): Modifier = composed {
    // composed gives each modified element its own focus flag. Two buttons therefore never share
    // the outline state.
    var focused by remember { mutableStateOf(false) }
    // The border is always drawn, just transparent when unfocused, so the only visible change on
    // focus is its colour.
    onFocusChanged { focused = it.isFocused }
        .border(2.dp, if (focused) MaterialTheme.colorScheme.primary else Color.Transparent, RoundedCornerShape(8.dp))
}

@Composable
fun RemoteTextButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, text: @Composable RowScope.() -> Unit) {
    // Same as TextButton, with the focus outline appended to whatever modifier the caller passes.
    TextButton(onClick = onClick, modifier = modifier.tvFocus(), enabled = enabled, content = text)
}

@Composable
fun RemoteOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // Same as OutlinedButton, with the focus outline appended after the caller's modifier.
    OutlinedButton(onClick = onClick, modifier = modifier.tvFocus(), enabled = enabled, contentPadding = contentPadding, content = content)
}

@Composable
fun RemoteText(text: String, modifier: Modifier = Modifier, style: TextStyle = LocalTextStyle.current, color: Color = Color.Unspecified) {
    // The font size is the style's size multiplied by LocalContentTextScale. With a scale of 1.5
    // and a 16sp style, the text renders at 24sp.
    Text(text, modifier, color = color, style = style.copy(fontSize = style.fontSize * LocalContentTextScale.current))
}

@Composable
fun ProfileApp(onExit: () -> Unit) {
    // The context is needed to build ProfileSelection on the first composition.
    val context = LocalContext.current
    // Remembered, so the selection helper is created once and survives recomposition.
    val profileSelection = remember { ProfileSelection(context) }
    // The starting profile comes from the stored selection. After that, it changes only through
    // onProfileChange.
    var profile by remember { mutableIntStateOf(profileSelection.current()) }

    // Keyed on the profile so the whole source UI is rebuilt when it changes.
    key(profile) {
        // SourceApp gets the profile number together with a setter that stores the choice before
        // updating state. The new key therefore always matches what ProfileSelection holds.
        SourceApp(
            profile = profile,
            onProfileChange = { value ->
                profileSelection.select(value)
                profile = value
            },
            onExit = onExit,
        )
    }
}

/**
 * Closes the TV search dialog, optionally runs the search, and returns focus to the search entry.
 * SearchSubmitButton passes submit = true and SearchCloseButton passes false.
 */
internal fun sourceAppCloseSearch(
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    query: MutableState<String>,
    submitted: MutableState<String>,
    reload: MutableIntState,
    searchDialog: MutableState<Boolean>,
    tv: Boolean,
    searchEntryFocus: FocusRequester,
    selected: MutableState<MediaItem?>,
    submit: Boolean,
) {
    // When closing without submit, the typed query stays in the field but submitted and reload are
    // left as they were. No search runs in that case.
    if (submit) {
        // The stored search text is trimmed, so "  abc " submits "abc".
        submitted.value = query.value.trim()
        // Bumping the counter gives a new value even when the trimmed text equals the previous
        // submission. Re-running the same search still shows as a change.
        reload.intValue += 1
    }
    // The keyboard is hidden and focus cleared before the dialog closes. Focus is then not left on
    // a field that is leaving the screen.
    keyboard?.hide()
    focusManager.clearFocus()
    searchDialog.value = false
    scope.launch {
        // Wait for the next frame before handing focus back to the search entry.
        withFrameNanos {}
        // Only on TV and only while no item is selected. The search entry button exists only on
        // the catalogue row, so there is nothing to focus otherwise.
        if (tv && selected.value == null) searchEntryFocus.requestFocus()
    }
}

/**
 * Refreshes the source subscription in the background and parks a new manifest in pendingManifest.
 * On failure the cached manifest stays in use.
 */
internal suspend fun sourceAppRefreshSources(
    subscription: SourceSubscription,
    refreshingSources: MutableState<Boolean>,
    pendingManifest: MutableState<SourceManifest?>,
) {
    // This is a no-op if a refresh is already running or the subscription reports that none is
    // due. Repeated calls therefore start at most one refresh at a time on the calling thread.
    if (refreshingSources.value || !subscription.shouldRefresh()) return
    refreshingSources.value = true
    // The attempt is recorded before the refresh runs. It counts even if refresh throws or is
    // cancelled.
    subscription.markAttempt()
    try {
        // Only a successful refresh assigns pendingManifest. A failure leaves any earlier pending
        // value untouched.
        pendingManifest.value = subscription.refresh()
    } catch (exception: Exception) {
        // Coroutine cancellation on the JVM uses this exception type. Rethrowing it lets
        // cancellation finish normally instead of being logged as a failed refresh.
        if (exception is CancellationException) throw exception
        Log.i("ObnedorSources", "Automatic refresh failed; keeping cache")
    } finally {
        // The finally block clears the flag on success, failure and cancellation alike. The next
        // call is not blocked forever by a stale true.
        refreshingSources.value = false
    }
}

/**
 * Reacts to a playback failure by excluding the failing route and URL, saving the position, and
 * searching for another source in a new job. After three switches it stops and shows a notice
 * instead.
 */
internal fun automaticFallback(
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
    // If there is no selected item, episode or current source, the failure is ignored.
    val media = selected ?: return
    val currentEpisode = episode ?: return
    val currentSource = playing ?: return
    // While a switch is already running, further failures are dropped. A burst of errors from one
    // source starts a single search.
    if (switchingSource) return
    // The route and URL are added before the search so resolveAvailable skips them. The sets are
    // caller-owned and keep growing across attempts.
    failedRoutes += provider.playbackRoute
    failedUrls += currentSource.url
    // Live media restarts at 0. Anything else resumes where it failed; for example, a failure at
    // 95_000 ms makes the next source start at 95_000.
    onFallbackPositionChange(if (media.isLive) 0L else position)
    // For non-live media, progress is written to the library with the current origins before
    // switching. Resume still works even if no alternative is found.
    if (!media.isLive) {
        library.record(
            LibraryEntry(
                media = media,
                origins = provider.snapshot(media.id),
                episodeId = currentEpisode.id,
                positionMs = position
            )
        )
        // The revision is bumped so composables that read it pick up the new library entry.
        onRevisionChange()
    }
    // Attempt counts 0, 1 and 2 still allow a switch. Once the counter reaches 3 after three
    // switches, the next failure clears playback and shows the notice.
    if (fallbackAttempts() >= 3) {
        onPlayingChange(null)
        onEpisodeChange(null)
        onPlaybackNoticeChange("自动切换未找到稳定片源，请稍后重试或手动选择节目源。")
        return
    }
    // The flag and counter are set synchronously before the coroutine starts. A second failure
    // arriving in the meantime is then stopped by the switchingSource check.
    onSwitchingChange(true)
    onAttemptsChange(fallbackAttempts() + 1)
    // The job is handed to the caller so back() can cancel an in-flight search.
    onJobChange(scope.launch {
        try {
            // The search is capped at 60 seconds. A timeout yields null just like finding no
            // source.
            val next = withTimeoutOrNull(60_000) {
                findNextSource(provider, media, currentEpisode, failedRoutes, failedUrls)
            }
            // A null result covers both the timeout and no usable source. Playback and episode are
            // cleared so the player closes and the notice shows.
            if (next == null) {
                onPlayingChange(null)
                onEpisodeChange(null)
                onPlaybackNoticeChange("自动切换未找到稳定片源，请稍后重试或手动选择节目源。")
            } else {
                // Only the playing source changes. The episode stays the same, and the start
                // position comes from fallbackPosition set above.
                onPlayingChange(next)
                // The log reads the counter after the increment above, so the first switch logs
                // attempt=1.
                Log.i(
                    "ObnedorPlayback",
                    "switched to alternative attempt=${fallbackAttempts()} position=${fallbackPosition()}"
                )
            }
        } catch (error: CancellationException) {
            // Cancellation, for example from back(), is rethrown rather than treated as a failed
            // switch. No notice appears in that case.
            throw error
        } catch (_: Exception) {
            // Any other error from the search ends the switch the same way as finding nothing.
            onPlayingChange(null)
            onEpisodeChange(null)
            onPlaybackNoticeChange("自动切换未找到稳定片源，请稍后重试或手动选择节目源。")
        } finally {
            // The switching flag is cleared on every outcome, including cancellation.
            onSwitchingChange(false)
        }
    })
}

/**
 * Back works in two steps. When something is playing or an episode is chosen, it stops playback
 * and returns to the details. Otherwise it clears the selection and returns to the catalogue.
 */
internal fun back(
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
    // Cancelling first means a running fallback search stops at its next suspension point instead
    // of starting playback after the user has left.
    fallbackJob?.cancel()
    // The flag is cleared here directly, because the cancelled job's finally block may run later.
    onSwitchingChange(false)
    // For example, with an episode chosen but no source yet, only the episode and source are
    // cleared and the item stays selected.
    if (playing != null || episode != null) {
        onPlaying(null)
        onEpisode(null)
    } else {
        // Leaving the details also clears the explicit source choice and any notice. The next item
        // opens with automatic source selection.
        onSelected(null)
        onDetails(null)
        onSourceId("")
        onPlaybackNotice(null)
    }
}

internal fun exitHandler(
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
    // On the catalogue with nothing playing, the exit dialog opens. In any other state the press
    // acts as back().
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

/**
 * Writes the current playback position to the viewing library and bumps the revision.
 */
internal fun saveProgress(
    library: ViewingLibrary,
    provider: UnifiedProvider,
    media: MediaItem?,
    episode: Episode?,
    position: Long,
    onRevisionChange: () -> Unit
) {
    // No entry is written until both the media and the episode are known.
    if (media == null || episode == null) return
    library.record(
        LibraryEntry(
            media = media,
            origins = provider.snapshot(media.id),
            episodeId = episode.id,
            positionMs = if (media.isLive) 0L else position
        )
    )
    // Readers of the revision recompose to show the updated history.
    onRevisionChange()
}

// Player for the current source; playback failures switch to an alternative source automatically.
@Composable
internal fun PlaybackContent(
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
    // The caller must only compose this while a source is playing. A null value throws
    // IllegalStateException here.
    val source = checkNotNull(playing.value)
    // The lambda captures the state holders, not their values, and reads .value on each failure.
    // It stays current even though it is remembered only against the non-state keys.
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
    // The switching notice is shown only while a fallback search runs.
    val notice = if (switchingSource.value) "片源卡顿或播放失败，正在切换…" else null
    // The start position comes from the fallback position first, then the saved resume entry, then
    // 0. For example, after a failure at 90_000 ms the player restarts at 90_000 even if the
    // library held 30_000.
    val startPosition = fallbackPosition.value ?: resumeEntry?.positionMs ?: 0L
    // Remembered per tracked media and episode, so progress is written for the item being tracked
    // when the callback was built.
    val onProgress = remember(trackingMedia, trackingEpisode, library, provider) {
        { position: Long ->
            saveProgress(library, provider, trackingMedia, trackingEpisode, position) {
                libraryRevision.intValue += 1
            }
        }
    }
    // Remembered with no keys. This is sound because it reads every holder, including fallbackJob,
    // only when back is pressed.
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
    // The failure, progress and close callbacks built above drive the shared state.
    PlayerScreen(source, true, onFailure, notice, startPosition, onProgress, onBack)
}

/*
 * Part of the SourceApp screen body: lays out the top bar, the category and
 * search controls, the playback area and the catalogue grid, choosing each
 * section from the current selection and playback state.
 */
@Composable
fun SourceAppLayout(
    tv: Boolean,
    provider: UnifiedProvider,
    liveMode: Boolean,
    browsePreferences: BrowsePreferences,
    homeGrid: LazyGridState,
    detailsGrid: LazyGridState,
    usableSources: List<MediaProvider>,
    sourceHealth: SourceHealth,
    doubanRepository: DoubanRepository,
    continueEpisode: Episode?,
    previousViewing: LibraryEntry?,
    detailEpisodes: List<Episode>,
    profileEntryFocus: FocusRequester,
    library: ViewingLibrary,
    selectedState: MutableState<MediaItem?>,
    profileMenuState: MutableState<Boolean>,
    profile: Int,
    libraryMenuState: MutableState<String?>,
    libraryRevisionState: MutableIntState,
    busyState: MutableState<Boolean>,
    fallbackJobState: MutableState<Job?>,
    switchingSourceState: MutableState<Boolean>,
    playingState: MutableState<PlayableSource?>,
    episodeState: MutableState<Episode?>,
    detailsState: MutableState<MediaDetails?>,
    sourceIdState: MutableState<String>,
    playbackNoticeState: MutableState<String?>,
    searchEntryFocus: FocusRequester,
    initialFocus: FocusRequester,
    sectionState: MutableState<String>,
    browseFiltersState: MutableState<BrowseFilters>,
    submittedState: MutableState<String>,
    queryState: MutableState<String>,
    cachedCountsState: MutableState<Map<String, Int>>,
    checkingSourcesState: MutableState<Boolean>,
    refreshingSourcesState: MutableState<Boolean>,
    loadingCatalogueState: MutableState<Boolean>,
    warmingCatalogueState: MutableState<Boolean>,
    syncingCatalogueState: MutableState<Boolean>,
    searchDialogState: MutableState<Boolean>,
    reloadState: MutableIntState,
    programmeMenuState: MutableState<Boolean>,
    failedRoutes: MutableSet<String>,
    failedUrls: MutableSet<String>,
    scope: CoroutineScope,
    resumeEntry: LibraryEntry?,
    trackingMedia: MediaItem?,
    trackingEpisode: Episode?,
    fallbackPositionState: MutableState<Long?>,
    fallbackAttemptsState: MutableIntState,
    keyboard: SoftwareKeyboardController?,
    filterDraftState: MutableState<BrowseFilters>,
    filterMenuState: MutableState<String?>,
    errorState: MutableState<String?>,
    catalogueErrorState: MutableState<String?>,
    itemsState: MutableState<List<MediaItem>>,
    playbackRevisionState: MutableIntState,
    returnFocus: FocusRequester,
    returnFocusIdState: MutableState<String?>,
    catalogueRetryState: MutableIntState,
    hasMoreState: MutableState<Boolean>,
    doubanState: MutableState<DoubanMetadata?>,
    loadingDoubanState: MutableState<Boolean>,
    detailsPlayFocus: FocusRequester,
) {
    // The property delegates read each holder during composition, so a change to any of them
    // recomposes this layout. The var delegates write straight back to the holders.
    val selected by selectedState
    var profileMenu by profileMenuState
    var libraryMenu by libraryMenuState
    var libraryRevision by libraryRevisionState
    val busy by busyState
    val switchingSource by switchingSourceState
    val playing by playingState
    val episode by episodeState
    val sourceId by sourceIdState
    var playbackNotice by playbackNoticeState
    var section by sectionState
    var browseFilters by browseFiltersState
    var submitted by submittedState
    var query by queryState
    val cachedCounts by cachedCountsState
    val checkingSources by checkingSourcesState
    val refreshingSources by refreshingSourcesState
    val loadingCatalogue by loadingCatalogueState
    val warmingCatalogue by warmingCatalogueState
    val syncingCatalogue by syncingCatalogueState
    var searchDialog by searchDialogState
    var reload by reloadState
    var programmeMenu by programmeMenuState
    val fallbackPosition by fallbackPositionState
    var filterDraft by filterDraftState
    var filterMenu by filterMenuState
    val error by errorState

    // TV gets wider side margins and some vertical padding. Phones use 12dp sides and no vertical
    // padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = if (tv) 32.dp else 12.dp, vertical = if (tv) 12.dp else 0.dp),
    ) {
        // The top bar holds the title on the left and a context-dependent button group on the
        // right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("土澳TV", style = MaterialTheme.typography.headlineMedium)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // On the catalogue the bar offers profile, history and favorites. With an item
                // open it offers the favorite toggle and back.
                if (selected == null) {
                    // This button holds profileEntryFocus, which closeProfileMenu refocuses on TV
                    // after the menu closes.
                    RemoteTextButton({ profileMenu = true }, Modifier.focusRequester(profileEntryFocus)) { Text("用户 $profile") }
                    // libraryMenu stores which list to open as a string key, "history" here and
                    // "favorites" for the next button.
                    RemoteTextButton({ libraryMenu = "history" }) { Text("历史播放") }
                    RemoteTextButton({ libraryMenu = "favorites" }) { Text("我的收藏") }
                } else {
                    // The favorite toggle is disabled while busy, so it cannot change the library
                    // during a load.
                    RemoteTextButton(
                        onClick = { toggleLibraryEntry(library, provider, selectedState, libraryRevisionState) },
                        enabled = !busy,
                    ) {
                        // Reading the revision keeps the label in step with library changes.
                        FavoriteButtonText(library, libraryRevisionState, selectedState)
                    }
                    // This is the same back path the player uses.
                    RemoteTextButton({ sourceAppBack(
                        fallbackJobState,
                        switchingSourceState,
                        playingState,
                        episodeState,
                        selectedState,
                        detailsState,
                        sourceIdState,
                        playbackNoticeState,
                    ) }) { Text("返回") }
                }
            }
        }
        // On the catalogue this row holds the section switches, the cache count and, on TV, the
        // search entry. For a selected item that is not playing, the row shows the source picker
        // instead.
        if (selected == null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // These labels are also the keys for cachedCounts and the saved filters and query.
                // Renaming one here breaks its count and its saved filters. Switching section
                // loads that section's saved filters and query.
                listOf("电影", "剧集", "直播").forEach { label ->
                    RemoteOutlinedButton(
                        onClick = { selectBrowseSection(label, browsePreferences, sectionState, browseFiltersState, submittedState, queryState) },
                        modifier = if (label == "电影") Modifier.focusRequester(initialFocus) else Modifier,
                    ) {
                        SectionButtonText(label, sectionState, cachedCountsState)
                    }
                }
                // A single spinner stands for any of the five background jobs: checking,
                // refreshing, loading, warming or syncing.
                if (checkingSources || refreshingSources || loadingCatalogue ||
                    warmingCatalogue || syncingCatalogue) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp).padding(2.dp), strokeWidth = 2.dp)
                }
                // This is the total over all sections. An empty map shows 0.
                Text("已缓存共 ${cachedCounts.values.sum()} 项", style = MaterialTheme.typography.labelSmall)
                // TV has no inline text field. The query is typed in a dialog opened by this
                // button, and the button holds searchEntryFocus so sourceAppCloseSearch can return
                // focus to it.
                if (tv) {
                    RemoteOutlinedButton(
                        onClick = { searchDialog = true },
                        modifier = Modifier.weight(1f).focusRequester(searchEntryFocus),
                    ) {
                        // A blank query shows the placeholder text. Long queries are cut to one
                        // line with an ellipsis.
                        Text(query.ifBlank { "输入片名…" }, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                    // This runs the trimmed query and bumps reload without opening the dialog.
                    RemoteTextButton({ submitted = query.trim(); reload++ }) { Text("搜索") }
                }
            }
        } else if (playing == null) {
            // Disabled while busy, so the source cannot change mid-load.
            RemoteOutlinedButton(
                onClick = { programmeMenu = true },
                enabled = !busy,
            ) {
                // A blank sourceId means automatic selection, which is what the 自动最优源 entry in
                // ProgrammeList sets. The label then falls back to provider.playbackLabel.
                Text("片源：${sourceId.ifBlank { provider.playbackLabel }} · ${selected?.title.orEmpty()}",
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // During playback the player replaces the filter bar and grid.
        if (playing != null) {
            Text("${selected?.title} · ${episode?.title} · ${provider.playbackLabel}",
                modifier = Modifier.padding(vertical = 8.dp))
            // weight(1f) gives the player all of the height left below the title line.
            Box(modifier = Modifier.weight(1f)) {
                // The failure handler is the state-holder overload of automaticFallback, which
                // reads every holder only when a failure arrives.
                PlayerScreen(source = playing!!,
                    onFailure = { failure -> automaticFallback(
                        failedRoutes,
                        provider,
                        failedUrls,
                        library,
                        scope,
                        selectedState,
                        episodeState,
                        playingState,
                        switchingSourceState,
                        fallbackPositionState,
                        libraryRevisionState,
                        fallbackAttemptsState,
                        playbackNoticeState,
                        fallbackJobState,
                        failure,
                    ) },
                    statusMessage = if (switchingSource) "片源卡顿或播放失败，正在切换…" else null,
                    startPositionMs = fallbackPosition ?: resumeEntry?.positionMs ?: 0L,
                    onProgress = { position -> sourceAppSaveProgress(
                        trackingMedia,
                        trackingEpisode,
                        library,
                        provider,
                        libraryRevisionState,
                        position,
                    ) },
                    onClose = { sourceAppBack(
                        fallbackJobState,
                        switchingSourceState,
                        playingState,
                        episodeState,
                        selectedState,
                        detailsState,
                        sourceIdState,
                        playbackNoticeState,
                    ) })
            }
        } else {
            // Without a selection, the search and filter controls come first. With one, only the
            // item's title is shown.
            if (selected == null) {
                // The inline search field appears only off TV. The TV path uses the dialog opened
                // from the row above.
                if (!tv) {
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        // The query updates on every keystroke, but a search runs only when the
                        // button submits it.
                        OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true,
                            label = { Text(if (liveMode) "搜索频道" else "搜索全部节目") },
                            modifier = Modifier.weight(1f).onFocusChanged {
                                if (tv && !it.isFocused) keyboard?.hide()
                            })
                        RemoteTextButton({ submitted = query.trim(); reload++ }) { Text("搜索") }
                    }
                }
                // Live mode has no filter bar.
                if (!liveMode) {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each filter button copies the current filters into filterDraft and names
                        // the menu to open. The menu therefore starts from the filters in effect.
                        items(listOf("地区", "类型", "语言", "年份", "排序")) { filter ->
                            RemoteOutlinedButton(onClick = {
                                filterDraft = browseFilters
                                filterMenu = filter
                            }) { Text(filter) }
                        }
                        item {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The whole row is toggleable and the checkbox has no handler of
                                // its own. One click target handles focus and toggling, and
                                // Role.Checkbox reports it as a checkbox to accessibility
                                // services.
                                Row(
                                    modifier = Modifier.tvFocus().toggleable(
                                        value = browseFilters.includeTrailers,
                                        role = Role.Checkbox,
                                        onValueChange = { browseFilters = browseFilters.copy(includeTrailers = it) },
                                    ),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Checkbox(checked = browseFilters.includeTrailers, onCheckedChange = null)
                                    Text("预告片", modifier = Modifier.padding(end = 12.dp))
                                }
                                // Built the same way as the trailer toggle, but for includeTc.
                                Row(
                                    modifier = Modifier.tvFocus().toggleable(
                                        value = browseFilters.includeTc,
                                        role = Role.Checkbox,
                                        onValueChange = { browseFilters = browseFilters.copy(includeTc = it) },
                                    ),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Checkbox(checked = browseFilters.includeTc, onCheckedChange = null)
                                    Text("抢先版", modifier = Modifier.padding(end = 12.dp))
                                }
                            }
                        }
                        item {
                            // Reset clears the stored preferences and returns to the 电影 section
                            // with default filters, an empty query and no notice.
                            RemoteTextButton({
                                browsePreferences.reset()
                                section = "电影"
                                browseFilters = BrowseFilters()
                                query = ""
                                submitted = ""
                                playbackNotice = null
                            }) { Text("重置") }
                        }
                    }
                    // The hint depends on the sort. Only the sort named 发行时间 gets the release-date
                    // explanation.
                    Text(
                        if (browseFilters.sort == "发行时间") "已加载节目按发行时间从新到旧；仅标注年份时按年份排序。"
                        else "按当前加载结果排序，评分和热度来自节目源。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                Text(selected!!.title, modifier = Modifier.padding(vertical = 8.dp),
                    style = MaterialTheme.typography.titleLarge)
            }
            // Playback notices, such as a failed automatic switch, show on both the catalogue and
            // the details.
            playbackNotice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // Retry bumps reload, the same counter a search submission uses.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error); RemoteTextButton({ reload++ }) { Text("重试") } }
            // TV shows four columns and phones one. The catalogue and the details use separate
            // grid states, so the catalogue's scroll position survives opening and closing an
            // item.
            LazyVerticalGrid(columns = GridCells.Fixed(if (tv) 4 else 1),
                state = if (selected == null) homeGrid else detailsGrid,
                modifier = Modifier.weight(1f), contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The grid's own scope is passed in, so the helper can add items without being a
                // LazyGridScope extension.
                sourceAppGridContent(
                    continueEpisode = continueEpisode,
                    detailEpisodes = detailEpisodes,
                    selectedState = selectedState,
                    loadingCatalogueState = loadingCatalogueState,
                    catalogueErrorState = catalogueErrorState,
                    itemsState = itemsState,
                    usableSources = usableSources,
                    checkingSourcesState = checkingSourcesState,
                    sourceHealth = sourceHealth,
                    playbackRevisionState = playbackRevisionState,
                    provider = provider,
                    sourceIdState = sourceIdState,
                    tv = tv,
                    returnFocus = returnFocus,
                    returnFocusIdState = returnFocusIdState,
                    playbackNoticeState = playbackNoticeState,
                    detailsState = detailsState,
                    episodeState = episodeState,
                    doubanRepository = doubanRepository,
                    catalogueRetryState = catalogueRetryState,
                    hasMoreState = hasMoreState,
                    doubanState = doubanState,
                    loadingDoubanState = loadingDoubanState,
                    detailsPlayFocus = detailsPlayFocus,
                    busyState = busyState,
                    previousViewing = previousViewing,
                    errorState = errorState,
                    lazyGrid = this,
                )
            }
        }
    }
}

// Grid content of the source screen: the catalogue with its status footer when nothing is
// selected, otherwise the details header and the episode list of the selected item.
private fun sourceAppGridContent(
    continueEpisode: Episode?,
    detailEpisodes: List<Episode>,
    selectedState: MutableState<MediaItem?>,
    loadingCatalogueState: MutableState<Boolean>,
    catalogueErrorState: MutableState<String?>,
    itemsState: MutableState<List<MediaItem>>,
    usableSources: List<*>,
    checkingSourcesState: MutableState<Boolean>,
    sourceHealth: SourceHealth,
    playbackRevisionState: MutableIntState,
    provider: UnifiedProvider,
    sourceIdState: MutableState<String>,
    tv: Boolean,
    returnFocus: FocusRequester,
    returnFocusIdState: MutableState<String?>,
    playbackNoticeState: MutableState<String?>,
    detailsState: MutableState<MediaDetails?>,
    episodeState: MutableState<Episode?>,
    doubanRepository: DoubanRepository,
    catalogueRetryState: MutableIntState,
    hasMoreState: MutableState<Boolean>,
    doubanState: MutableState<DoubanMetadata?>,
    loadingDoubanState: MutableState<Boolean>,
    detailsPlayFocus: FocusRequester,
    busyState: MutableState<Boolean>,
    previousViewing: LibraryEntry?,
    errorState: MutableState<String?>,
    lazyGrid: LazyGridScope,
) = with(lazyGrid) {
    // The selection is read once per grid build to choose between catalogue and details content.
    if (selectedState.value == null) {
        // The empty message appears only when loading has finished without an error and no items
        // came back.
        if (
            !loadingCatalogueState.value &&
                catalogueErrorState.value == null &&
                itemsState.value.isEmpty()
        ) {
            emptyListItem(usableSources, checkingSourcesState.value)
        }
        val visibleItems = itemsState.value.filter { item ->
            // Read the revision so the list is filtered again when source health changes.
            playbackRevisionState.intValue
            // An item is hidden only when its cached health is exactly false. Unknown health
            // (null) and true both stay visible.
            sourceHealth.cached(playbackKey(provider, sourceIdState, item.id)) != false
        }
        // Items are keyed by id, and lazy grids require those keys to be unique within the list.
        items(visibleItems, key = { item -> item.id }) { item ->
            catalogueItem(
                visibleItems,
                visibleItems.indexOf(item),
                tv,
                returnFocus,
                usableSources,
                returnFocusIdState,
                selectedState,
                sourceIdState,
                playbackNoticeState,
                detailsState,
                episodeState,
                doubanRepository,
                provider,
            )
        }
        // The footer has a fixed key and spans the full row, whatever the column count.
        item("catalogue-footer", span = { GridItemSpan(maxLineSpan) }) {
            Column(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                catalogueErrorState.value?.let { message ->
                    Text(message)
                    // Retry bumps catalogueRetryState. This is a different counter from the reload
                    // used by search.
                    RemoteTextButton(onClick = { catalogueRetryState.intValue = catalogueRetryState.intValue + 1 }) {
                        Text("重试")
                    }
                }
                // "All shown" appears only when no more pages remain, nothing is loading and at
                // least one item exists.
                if (
                    !hasMoreState.value &&
                        !loadingCatalogueState.value &&
                        itemsState.value.isNotEmpty()
                ) {
                    Text("已显示全部匹配节目")
                }
            }
        }
    } else {
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The header prefers the loaded details' item and falls back to the selected item
            // until the details arrive.
            val detailItem = detailsState.value?.item ?: selectedState.value!!
            MovieDetailsHeader(
                detailItem,
                detailsState.value,
                doubanState.value,
                loadingDoubanState.value,
            )
        }
        // Live items get a watch-live heading, and everything else gets an episode-picker heading.
        item(span = { GridItemSpan(maxLineSpan) }) { Text(if (selectedState.value!!.isLive) "观看直播" else "选择集数", style = MaterialTheme.typography.titleMedium) }
        // The continue button appears only when there is an episode to continue.
        continueEpisode?.let { target ->
            continueWatchingItem(target, busyState.value, detailsPlayFocus, selectedState.value, previousViewing, episodeState)
        }
        // "No playable episodes" appears only after loading ends without an error and the list is
        // empty.
        if (!busyState.value && errorState.value == null && detailEpisodes.isEmpty()) {
            item { Text("没有可播放的集数") }
        }
        // Episodes are keyed by id. Each one gets its index so the first can take the play focus.
        items(detailEpisodes, key = { episode -> episode.id }) { episode ->
            episodeItem(
                detailEpisodes,
                detailEpisodes.indexOf(episode),
                continueEpisode,
                detailsPlayFocus,
                busyState,
                episodeState,
            )
        }
    }
}

/**
 * Adds the single message shown when the catalogue is empty.
 */
private fun LazyGridScope.emptyListItem(usableSources: List<*>, isCheckingSources: Boolean) {
    item {
        // The checking message shows only while sources are being checked and none is usable yet.
        // Otherwise the message suggests other filters.
        Text(
            if (isCheckingSources && usableSources.isEmpty()) "正在检测节目源，请稍候…" else "暂无匹配内容，请更换筛选条件。"
        )
    }
}

/**
 * Adds the button that resumes the last watched episode. It carries the details play focus.
 */
private fun LazyGridScope.continueWatchingItem(
    continueEpisode: Episode,
    busy: Boolean,
    detailsPlayFocus: FocusRequester,
    selectedItem: MediaItem?,
    previousViewing: LibraryEntry?,
    episodeState: MutableState<Episode?>
) {
    item {
        // Pressing it just sets the episode. The remembered lambda is rebuilt only when the target
        // episode changes.
        RemoteOutlinedButton(
            onClick = remember(continueEpisode) { { episodeState.value = continueEpisode } },
            enabled = !busy,
            modifier = Modifier.focusRequester(detailsPlayFocus)
        ) {
            // Minutes are whole minutes by integer division, so 150_000 ms shows 2. Live items
            // show no minutes, and a missing previous entry shows 0.
            Text(
                "继续观看 · ${continueEpisode.title}" +
                    if (selectedItem!!.isLive) "" else " · ${(previousViewing?.positionMs ?: 0L) / 60_000}分"
            )
        }
    }
}

// On TV, focus goes back to the profile entry on the next frame.
internal fun closeProfileMenu(
    tvMode: Boolean,
    scope: CoroutineScope,
    profileMenu: MutableState<Boolean>,
    profileEntryFocus: FocusRequester
) {
    // The menu closes at once. Refocusing waits a frame so the profile entry is back in the layout
    // first.
    profileMenu.value = false
    if (tvMode) scope.launch {
        withFrameNanos { }
        profileEntryFocus.requestFocus()
    }
}

@Composable
fun profileSwitchTitle(activeProfileId: Int) {
    // The title shows the active profile number.
    Text("切换用户 · 当前用户 $activeProfileId")
}

@Composable
internal fun SearchSubmitButton(
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    tv: Boolean,
    query: MutableState<String>,
    submitted: MutableState<String>,
    reload: MutableIntState,
    searchDialog: MutableState<Boolean>,
    searchEntryFocus: FocusRequester,
    selected: MutableState<MediaItem?>
) {
    // Submits the trimmed query and closes the dialog.
    RemoteTextButton(onClick = { sourceAppCloseSearch(keyboard, focusManager, scope, query, submitted, reload, searchDialog, tv, searchEntryFocus, selected, true) }) { Text("搜索") }
}

@Composable
internal fun SearchCloseButton(
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    tv: Boolean,
    query: MutableState<String>,
    submitted: MutableState<String>,
    reload: MutableIntState,
    searchDialog: MutableState<Boolean>,
    searchEntryFocus: FocusRequester,
    selected: MutableState<MediaItem?>
) {
    // Closes the dialog without searching. The typed text stays in query.
    RemoteTextButton(onClick = { sourceAppCloseSearch(keyboard, focusManager, scope, query, submitted, reload, searchDialog, tv, searchEntryFocus, selected, false) }) { Text("关闭") }
}

/**
 * single picks the single-choice label; otherwise the multi-choice label is shown.
 */
@Composable internal fun MenuTitle(menu: String, single: Boolean) = Text("选择$menu · ${if (single) "单选" else "可多选"}")
@Composable
internal fun ProgrammeList(provider: UnifiedProvider, sourceId: MutableState<String>, episode: MutableState<Episode?>, programmeMenu: MutableState<Boolean>, selected: MutableState<MediaItem?>) {
    // The list is capped at 420dp tall and scrolls beyond that.
    LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
        // Clears any explicitly chosen source
        item { RemoteTextButton(onClick = { sourceId.value = ""; episode.value = null; programmeMenu.value = false }) { Text("自动最优源") } }
        // Only valid while an item is selected. A null selection throws here.
        val item = selected.value!!
        // The choices are fetched on each build of the list for the selected item's id.
        val list = provider.sourceChoices(item.id)
        // Choices are keyed by source id.
        items(list.size, key = { list[it].id }) { index ->
            val source = list[index]
            // Picking a source stores its id and clears the episode, so an episode is chosen again
            // for the new source. The label shows the source's name, priority, type and
            // availability.
            RemoteTextButton(onClick = { sourceId.value = source.id; episode.value = null; programmeMenu.value = false }) { Text("${source.name} 优先级${source.priority} 类型${source.type} 可用${source.available}") }
        }
    }
}
@Composable
internal fun ProgrammeMenuCloseButton(programmeMenu: MutableState<Boolean>) = RemoteTextButton(onClick = { programmeMenu.value = false }) { Text("关闭") }

// The player's and the 返回 button's way out: both reset the same states through back().
private fun sourceAppBack(
    fallbackJob: MutableState<Job?>,
    switchingSource: MutableState<Boolean>,
    playing: MutableState<PlayableSource?>,
    episode: MutableState<Episode?>,
    selected: MutableState<MediaItem?>,
    details: MutableState<MediaDetails?>,
    sourceId: MutableState<String>,
    playbackNotice: MutableState<String?>,
) = back(
    playing.value, episode.value, { selected.value = it }, { details.value = it }, { playing.value = it },
    { episode.value = it }, { sourceId.value = it }, { playbackNotice.value = it }, { switchingSource.value = it }, fallbackJob.value,
)

/**
 * Forwards a progress tick to SaveProgressCallback, but only when both a tracked media item and an
 * episode exist.
 */
private fun sourceAppSaveProgress(
    trackingMedia: MediaItem?,
    trackingEpisode: Episode?,
    library: ViewingLibrary,
    provider: UnifiedProvider,
    libraryRevisionState: MutableIntState,
    position: Long,
) {
    if (trackingMedia != null && trackingEpisode != null) {
        // A new callback is built for every tick and called at once with the position.
        SaveProgressCallback(trackingMedia, trackingEpisode, library, provider, libraryRevisionState)(position)
    }
}

// The state-holder form of automaticFallback: each holder is read when the failure arrives.
internal fun automaticFallback(
    failedRoutes: MutableSet<String>,
    provider: UnifiedProvider,
    failedUrls: MutableSet<String>,
    library: ViewingLibrary,
    scope: CoroutineScope,
    selectedState: MutableState<MediaItem?>,
    episodeState: MutableState<Episode?>,
    playingState: MutableState<PlayableSource?>,
    switchingSourceState: MutableState<Boolean>,
    fallbackPositionState: MutableState<Long?>,
    libraryRevisionState: MutableIntState,
    fallbackAttemptsState: MutableIntState,
    playbackNoticeState: MutableState<String?>,
    fallbackJobState: MutableState<Job?>,
    position: Long,
) = automaticFallback(
    scope, provider, library, selectedState.value, playingState.value, episodeState.value, switchingSourceState.value,
    failedUrls, failedRoutes, { fallbackPositionState.value }, { fallbackAttemptsState.intValue }, position,
    { switchingSourceState.value = it }, { fallbackPositionState.value = it }, { libraryRevisionState.intValue += 1 },
    { fallbackAttemptsState.intValue = it }, { playbackNoticeState.value = it }, { fallbackJobState.value = it },
    { playingState.value = it }, { episodeState.value = it },
)

// A catalogue card: SelectMediaAction opens it, MediaCardContent draws it. The card last opened
// takes returnFocus, so focus comes back to it from the details.
@Composable
private fun catalogueItem(
    items: List<MediaItem>,
    index: Int,
    tv: Boolean,
    returnFocus: FocusRequester,
    usableSources: List<*>,
    returnFocusIdState: MutableState<String?>,
    selectedState: MutableState<MediaItem?>,
    sourceIdState: MutableState<String>,
    playbackNoticeState: MutableState<String?>,
    detailsState: MutableState<MediaDetails?>,
    episodeState: MutableState<Episode?>,
    doubanRepository: DoubanRepository,
    provider: UnifiedProvider,
) {
    // The card is looked up by index, which the grid content gets through indexOf on the same
    // list.
    val media = items[index]
    Card(
        onClick = SelectMediaAction(media, returnFocusIdState, selectedState, sourceIdState, playbackNoticeState, detailsState, episodeState),
        modifier = (if (returnFocusIdState.value == media.id) Modifier.focusRequester(returnFocus) else Modifier).tvFocus(),
    ) { MediaCardContent(media, tv, doubanRepository, provider).invoke(this) }
}

// Without a 继续观看 button the first episode takes the play focus.
@Composable
private fun episodeItem(
    episodes: List<Episode>,
    index: Int,
    continueEpisode: Episode?,
    detailsPlayFocus: FocusRequester,
    busyState: MutableState<Boolean>,
    episodeState: MutableState<Episode?>,
) {
    // Every episode button is disabled while busy.
    val episode = episodes[index]
    RemoteOutlinedButton(
        onClick = { episodeState.value = episode },
        modifier = if (continueEpisode == null && index == 0) Modifier.focusRequester(detailsPlayFocus) else Modifier,
        enabled = !busyState.value,
    ) { Text(episode.title, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

// The next route for an automatic switch: any usable source's route except those that failed.
private suspend fun findNextSource(
    provider: UnifiedProvider,
    media: MediaItem,
    episode: Episode,
    failedRoutes: Set<String>,
    failedUrls: Set<String>,
): PlayableSource? = provider.resolveAvailable(PlayRequest(media.id, episode.id), failedRoutes, failedUrls, automaticFallback = true)
