package com.obnedor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaItem
import com.obnedor.core.model.PlayableSource
import com.obnedor.feature.player.PlayerScreen
import com.obnedor.provider.standard.BrowseFilters
import com.obnedor.provider.standard.BrowsePreferences
import com.obnedor.provider.standard.DoubanRepository
import com.obnedor.provider.standard.LibraryEntry
import com.obnedor.provider.standard.SourceHealth
import com.obnedor.provider.standard.UnifiedProvider
import com.obnedor.provider.standard.ViewingLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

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
    usableSources: List<SourceRecord>,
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
    sourceIdState: MutableState<String?>,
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
    failedRoutes: Set<String>,
    failedUrls: Set<String>,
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
    doubanState: MutableState<List<MediaItem>>,
    loadingDoubanState: MutableState<Boolean>,
    detailsPlayFocus: FocusRequester,
) {
    // Each `by` read subscribes this layout to that state, so a change to any of these recomposes
    // the whole body.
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

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = if (tv) 32.dp else 12.dp, vertical = if (tv) 12.dp else 0.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("土澳TV", style = MaterialTheme.typography.headlineMedium)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The profile, history and favourites entries only show on the home screen. Once
                // an item is selected they give way to the favourite toggle and the back button.
                if (selected == null) {
                    RemoteTextButton({ profileMenu = true }, Modifier.focusRequester(profileEntryFocus)) { Text("用户 $profile") }
                    RemoteTextButton({ libraryMenu = "history" }) { Text("历史播放") }
                    RemoteTextButton({ libraryMenu = "favorites" }) { Text("我的收藏") }
                } else {
                    // Bumping libraryRevision is what makes the label below recompute after the
                    // toggle. The button is disabled while busy.
                    RemoteTextButton(
                        onClick = {
                            selected?.let { item -> library.toggleFavorite(item, provider.id) }
                            libraryRevision++
                        },
                        enabled = !busy,
                    ) {
                        // Reading the revision keeps the label in step with library changes.
                        val favorite = libraryRevision >= 0 && selected?.let { library.isFavorite(it) } == true
                        Text(if (favorite) "已收藏" else "收藏")
                    }
                    // This is the same sourceAppBack call as the player's onBack, so both ways out
                    // reset the same set of states.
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
        if (selected == null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // These labels are also the keys for cachedCounts and browsePreferences.filters.
                // Renaming one here breaks its count and its saved filters. Switching section
                // loads that section's saved filters and clears both the typed and the submitted
                // query.
                listOf("电影", "剧集", "直播").forEach { label ->
                    RemoteOutlinedButton(
                        onClick = {
                            section = label
                            browseFilters = browsePreferences.filters(label)
                            submitted = ""
                            query = ""
                        },
                        modifier = if (label == "电影") Modifier.focusRequester(initialFocus) else Modifier,
                    ) {
                        // A missing count shows "…", meaning not counted yet. A real zero still
                        // shows "0".
                        val count = cachedCounts[label]
                        val suffix = if (count == null) "…" else count.toString()
                        Text("$label $suffix", fontWeight = if (section == label) FontWeight.Bold else null)
                    }
                }
                // One spinner stands for all five background jobs, so it stays visible until every
                // one of them has finished.
                if (checkingSources || refreshingSources || loadingCatalogue ||
                    warmingCatalogue || syncingCatalogue) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp).padding(2.dp), strokeWidth = 2.dp)
                }
                // Sums only the sections present in the map. An empty map shows 0.
                Text("已缓存共 ${cachedCounts.values.sum()} 项", style = MaterialTheme.typography.labelSmall)
                // On TV the search field is a button that opens the search dialog. The inline text
                // field is only built on the non-TV path further down.
                if (tv) {
                    RemoteOutlinedButton(
                        onClick = { searchDialog = true },
                        modifier = Modifier.weight(1f).focusRequester(searchEntryFocus),
                    ) {
                        // A blank query, including one that is only spaces, shows the placeholder.
                        Text(query.ifBlank { "输入片名…" }, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                    // The reload++ forces a new load even when the trimmed query equals the one
                    // already submitted.
                    RemoteTextButton({ submitted = query.trim(); reload++ }) { Text("搜索") }
                }
            }
        } else if (playing == null) {
            // The source picker only appears on the details screen before playback starts. Without
            // a chosen sourceId it shows the provider's playback label.
            RemoteOutlinedButton(
                onClick = { programmeMenu = true },
                enabled = !busy,
            ) {
                Text("片源：${sourceId ?: provider.playbackLabel} · ${selected?.title.orEmpty()}",
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // While playing, the player replaces the catalogue grid and takes all remaining height
        // through weight(1f).
        if (playing != null) {
            Text("${selected?.title} · ${episode?.title} · ${provider.playbackLabel}",
                modifier = Modifier.padding(vertical = 8.dp))
            Box(modifier = Modifier.weight(1f)) {
                // playing is a delegated property, so there is no smart cast. The !! relies on the
                // null check just above in the same composition. The start position prefers a
                // fallback position over the resume entry, then 0. For example, a fallback of
                // 90000 starts at 90 s even if the resume entry holds 30000.
                PlayerScreen(source = playing!!,
                    onPlaybackFailed = { failure -> sourceAppPlaybackFailed(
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
                    notice = if (switchingSource) "片源卡顿或播放失败，正在切换…" else null,
                    initialPositionMs = fallbackPosition ?: resumeEntry?.positionMs ?: 0L,
                    onProgress = { position -> sourceAppSaveProgress(
                        trackingMedia,
                        trackingEpisode,
                        library,
                        provider,
                        libraryRevisionState,
                        position,
                    ) },
                    onBack = { sourceAppBack(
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
            // Home shows search and filters here. The details screen shows only the item title.
            if (selected == null) {
                if (!tv) {
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        // Typing only updates query. Nothing loads until the search button sets
                        // submitted.
                        OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true,
                            label = { Text(if (liveMode) "搜索频道" else "搜索全部节目") },
                            modifier = Modifier.weight(1f).onFocusChanged {
                                if (tv && !it.isFocused) keyboard?.hide()
                            })
                        RemoteTextButton({ submitted = query.trim(); reload++ }) { Text("搜索") }
                    }
                }
                // Live channels have no browse filters, so this whole row and the sort hint are
                // skipped in live mode.
                if (!liveMode) {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The filter label becomes the filterMenu key. The draft starts as a copy
                        // of the current filters, so edits in the menu begin from what is applied
                        // now.
                        items(listOf("地区", "类型", "语言", "年份", "排序")) { filter ->
                            RemoteOutlinedButton(onClick = {
                                filterDraft = browseFilters
                                filterMenu = filter
                            }) { Text(filter) }
                        }
                        item {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The Row carries the toggle and focus. The Checkbox gets a null
                                // onCheckedChange, so it is drawn only and does not become a
                                // second click or focus target. This toggle writes browseFilters
                                // directly rather than the draft, so it applies at once.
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
                            RemoteTextButton({
                                // Reset clears the stored preferences and returns to 电影 with
                                // default filters and an empty query. It does not bump reload.
                                browsePreferences.reset()
                                section = "电影"
                                browseFilters = BrowseFilters()
                                query = ""
                                submitted = ""
                                playbackNotice = null
                            }) { Text("重置") }
                        }
                    }
                    // The hint depends on the exact sort string "发行时间". Any other sort value gets
                    // the generic text.
                    Text(
                        if (browseFilters.sort == "发行时间") "已加载节目按发行时间从新到旧；仅标注年份时按年份排序。"
                        else "按当前加载结果排序，评分和热度来自节目源。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                // This !! sits in the else branch of the selected == null check above.
                Text(selected!!.title, modifier = Modifier.padding(vertical = 8.dp),
                    style = MaterialTheme.typography.titleLarge)
            }
            // A playback notice can still be showing here after leaving the player. sourceAppBack
            // receives playbackNoticeState.
            playbackNotice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // Retry only bumps reload. Whatever observes reload decides what gets fetched again.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error); RemoteTextButton({ reload++ }) { Text("重试") } }
            // The grid has 4 columns on TV and 1 on phones. Home and details use separate grid
            // states, so the home scroll position is kept while details are open.
            LazyVerticalGrid(columns = GridCells.Fixed(if (tv) 4 else 1),
                state = if (selected == null) homeGrid else detailsGrid,
                modifier = Modifier.weight(1f), contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The grid content gets the raw state holders, not the values read above, because
                // it reads and writes them itself.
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
                )
            }
        }
    }
}
