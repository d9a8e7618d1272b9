package com.obnedor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaDetails
import com.obnedor.core.model.MediaItem
import com.obnedor.provider.standard.DoubanMetadata
import com.obnedor.provider.standard.DoubanRepository
import com.obnedor.provider.standard.LibraryEntry
import com.obnedor.provider.standard.SourceHealth
import com.obnedor.provider.standard.UnifiedProvider

// Grid content of the source screen: the catalogue with its status footer when nothing is
// selected, otherwise the details header and the episode list of the selected item.
private fun sourceAppGridContent(
    continueEpisode: com.obnedor.core.model.Episode?,
    detailEpisodes: List<com.obnedor.core.model.Episode>,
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
    if (selectedState.value == null) {
        // The status row appears only for a settled, error-free, empty catalogue, so it never
        // shows next to the error footer or during a load.
        if (
            !loadingCatalogueState.value &&
                catalogueErrorState.value == null &&
                itemsState.value.isEmpty()
        ) {
            item { catalogueStatus(usableSources, checkingSourcesState, this) }
        }
        val visibleItems = itemsState.value.filter { item ->
            // Read the revision so the list is filtered again when source health changes.
            playbackRevisionState.intValue
            // A null cache entry means health is still unknown, so those items stay visible; only
            // items known to fail are hidden.
            sourceHealth.cached(playbackKey(provider, sourceIdState, item.id)) != false
        }
        // Keys must be unique within the grid, so item ids must not repeat. The index passed on is
        // the position in the filtered list, not in itemsState.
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
        // The footer is always added with a fixed key and spans the full row, even when it has
        // nothing to show.
        item("catalogue-footer", span = { GridItemSpan(maxLineSpan) }) {
            Column(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                catalogueErrorState.value?.let { message ->
                    Text(message)
                    // Only the change of the counter matters; its value carries no meaning beyond
                    // triggering another attempt.
                    RemoteTextButton(onClick = { catalogueRetryState.intValue = catalogueRetryState.intValue + 1 }) {
                        Text("重试")
                    }
                }
                // Shown only once the last page has loaded and the list is non-empty, so an empty
                // catalogue never reads as "all shown".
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
            // Uses the loaded details' item when available and falls back to the bare selection
            // until details arrive.
            val detailItem = detailsState.value?.item ?: selectedState.value!!
            MovieDetailsHeader(
                detailItem,
                detailsState.value,
                doubanState.value,
                loadingDoubanState.value,
            )
        }
        item(span = { GridItemSpan(maxLineSpan) }) { Text(if (selectedState.value!!.isLive) "观看直播" else "选择集数", style = MaterialTheme.typography.titleMedium) }
        continueEpisode?.let { target ->
            item(span = { GridItemSpan(maxLineSpan) }) {
                continueEpisodeItem(
                    detailsPlayFocus,
                    target,
                    busyState,
                    episodeState,
                    previousViewing,
                    selectedState,
                    this,
                )
            }
        }
        // The empty message waits until loading has stopped without an error.
        if (!busyState.value && errorState.value == null && detailEpisodes.isEmpty()) {
            item { Text("没有可播放的集数") }
        }
        // Episode ids serve as keys and must be unique.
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
