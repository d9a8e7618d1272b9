/*
 * Builds the app's home UI in Compose and runs its background work. The internal SourceApp keeps
 * all browse, details and playback state in remembered holders and hands them as MutableState to
 * the layout, the player and the dialogs. LaunchedEffect blocks keyed on that state do the work:
 * refreshing the manifest each minute while resumed, probing sources at most three at a time,
 * paging the catalogue into a per-profile cache, warming the other sections, synchronizing the
 * catalogue, and loading details or resolving playback. Revision counters are bumped to force
 * re-reads and restarts. Several of these changes are held back until no programme is selected.
 * The public SourceApp overload hosts a tab shell, the settings pages and its own profile dialog.
 */
package com.obnedor.app

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaDetails
import com.obnedor.core.model.MediaItem
import com.obnedor.core.model.PlayRequest
import com.obnedor.core.model.PlayableSource
import com.obnedor.core.provider.MediaProvider
import com.obnedor.provider.standard.AppConfig
import com.obnedor.provider.standard.BrowseFilters
import com.obnedor.provider.standard.BrowseOptions
import com.obnedor.provider.standard.BrowsePreferences
import com.obnedor.provider.standard.CatalogueCache
import com.obnedor.provider.standard.CatalogueCacheCodec
import com.obnedor.provider.standard.CatalogueReconcile
import com.obnedor.provider.standard.CatalogueSynchronizer
import com.obnedor.provider.standard.DoubanMetadata
import com.obnedor.provider.standard.DoubanRepository
import com.obnedor.provider.standard.LibraryEntry
import com.obnedor.provider.standard.ProfileStorage
import com.obnedor.provider.standard.SourceHealth
import com.obnedor.provider.standard.SourceManifest
import com.obnedor.provider.standard.SourceProbe
import com.obnedor.provider.standard.SourceSubscription
import com.obnedor.provider.standard.StandardSources
import com.obnedor.provider.standard.UnifiedProvider
import com.obnedor.provider.standard.ViewingLibrary
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Home composable for one profile. On TV, when a source is playing, it draws only PlaybackContent
 * and returns early, so the layout and none of the dialogs are composed. Otherwise it draws
 * SourceAppLayout and then whichever dialogs are open. Every effect below reads and writes the
 * shared holders declared here.
 */
@Composable
internal fun SourceApp(profile: Int, onProfileChange: (Int) -> Unit, onExit: () -> Unit) {
    val tv = LocalTvMode.current
    val keyboard = LocalSoftwareKeyboardController.current
    val initialFocus = remember { FocusRequester() }
    val searchEntryFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Waits one frame before requesting focus, so the TV entry point is attached to a laid-out
    // node. A FocusRequester that is not yet attached cannot take focus.
    LaunchedEffect(Unit) {
        if (tv) {
            withFrameNanos { }
            initialFocus.requestFocus()
        }
    }
    val context = LocalContext.current
    // These helpers are remembered once per composition with the profile they were given. Each one
    // keeps its own per-profile store.
    val library = remember { ViewingLibrary(context, profile) }
    // The library is not snapshot state. Bumping this counter makes every composable that reads it
    // recompose and query the library again.
    val libraryRevision = remember { mutableIntStateOf(0) }
    val libraryMenu = remember { mutableStateOf<String?>(null) }
    val subscription = remember { SourceSubscription(context) }
    val sourceHealth = remember { SourceHealth(context, profile) }
    // Maps SourceProbe.key to the last probe result. A key with no entry counts as unknown, and
    // unknown sources are not usable (see usableSources).
    val availability = remember { mutableStateMapOf<String, Boolean>() }
    val playbackRevision = remember { mutableIntStateOf(0) }
    val playbackNotice = remember { mutableStateOf<String?>(null) }
    // Each probe run takes the next number. Only the run that still holds the latest number may
    // clear checkingSources.
    val probeGeneration = remember { mutableIntStateOf(0) }
    val checkingSources = remember { mutableStateOf(false) }
    val healthRevision = remember { mutableIntStateOf(0) }
    val doubanRepository = remember { DoubanRepository(context) }
    val douban = remember { mutableStateOf<DoubanMetadata?>(null) }
    val loadingDouban = remember { mutableStateOf(false) }
    val cachedManifest = remember { subscription.cached() }
    // The provider list starts from the cached manifest. When no manifest has been cached, it
    // starts from StandardSources.initial().
    val providers = remember { mutableStateOf(cachedManifest?.providers ?: StandardSources.initial()) }
    // A refreshed manifest waits here until the user is back on the home screen, where the effect
    // keyed on it applies it.
    val pendingManifest = remember { mutableStateOf<SourceManifest?>(null) }
    val refreshingSources = remember { mutableStateOf(false) }
    // An empty id means automatic source choice. playbackKey then falls back to provider.id.
    val sourceId = remember { mutableStateOf("") }
    val browsePreferences = remember { BrowsePreferences(context, profile) }
    val section = remember { mutableStateOf(browsePreferences.section()) }
    // submitted is the applied search. query is the text field's draft, copied from it at start
    // and on section change.
    val submitted = remember { mutableStateOf(browsePreferences.query(section.value)) }
    val query = remember { mutableStateOf(submitted.value) }
    // Computed again on every recomposition and not kept as state. The effects that capture it are
    // keyed on section.value, so they restart with the new value.
    val liveMode = section.value == "直播"
    val browseFilters = remember { mutableStateOf(browsePreferences.load(section.value)) }
    val catalogueSynchronizer = remember { CatalogueSynchronizer(context, profile) }
    val syncingCatalogue = remember { mutableStateOf(false) }
    val catalogueSyncPending = remember { mutableStateOf(false) }
    val catalogueCache = remember { CatalogueCache(context, profile) }
    val cachedCounts = remember { mutableStateOf(catalogueCache.counts()) }
    // Key of the cached catalogue now shown in items. The paging effect compares it with the key
    // it computes to tell a switch of section, filter or search from a plain refresh.
    val shownCatalogueKey = remember {
        mutableStateOf(CatalogueCacheCodec.key(section.value, browseFilters.value, submitted.value))
    }
    // The filter dialog edits this copy. Only 应用 copies it into browseFilters.
    val filterDraft = remember { mutableStateOf(browseFilters.value) }
    // Persists the section, its query and, outside live mode, its filters on every change. Live
    // filters are never saved here.
    LaunchedEffect(section.value, browseFilters.value, submitted.value) {
        browsePreferences.saveSection(section.value)
        browsePreferences.saveQuery(section.value, submitted.value)
        if (!liveMode) {
            browsePreferences.save(section.value, browseFilters.value)
        }
    }
    // Bumped each time the provider receives a new source set. This restarts both the paging
    // effect and the warming effect.
    val catalogueRevision = remember { mutableIntStateOf(0) }
    val programmeMenu = remember { mutableStateOf(false) }
    val provider = remember { UnifiedProvider() }
    val filterMenu = remember { mutableStateOf<String?>(null) }
    val hasMore = remember { mutableStateOf(false) }
    val searchDialog = remember { mutableStateOf(false) }
    val profileMenu = remember { mutableStateOf(false) }
    val profileEntryFocus = remember { FocusRequester() }
    val exitDialog = remember { mutableStateOf(false) }
    val loadingCatalogue = remember { mutableStateOf(false) }
    val catalogueError = remember { mutableStateOf<String?>(null) }
    val catalogueRetry = remember { mutableIntStateOf(0) }
    // Signature of the source set and reload count last pushed into the provider. It is compared
    // so that an unchanged set is not pushed twice.
    val appliedCatalogue = remember { mutableStateOf<String?>(null) }
    // Bumped to rerun the details/playback effect and to make the catalogue signature differ,
    // which pushes the sources again.
    val reload = remember { mutableIntStateOf(0) }
    // Starts from the cached entries, so the grid shows content before any network request
    // returns.
    val items = remember {
        mutableStateOf(catalogueCache.load(shownCatalogueKey.value).entries.map { entry -> entry.media })
    }
    val selected = remember { mutableStateOf<MediaItem?>(null) }
    val details = remember { mutableStateOf<MediaDetails?>(null) }
    val episode = remember { mutableStateOf<Episode?>(null) }
    val playing = remember { mutableStateOf<PlayableSource?>(null) }
    val switchingSource = remember { mutableStateOf(false) }
    val fallbackJob = remember { mutableStateOf<Job?>(null) }
    val fallbackPosition = remember { mutableStateOf<Long?>(null) }
    // Plain sets, not snapshot state. Adding to them does not recompose anything. The
    // details/playback effect clears them together with the other fallback fields.
    val failedRoutes = remember { mutableSetOf<String>() }
    val failedUrls = remember { mutableSetOf<String>() }
    val fallbackAttempts = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val homeGrid = rememberLazyGridState()
    val detailsGrid = rememberLazyGridState()
    val detailsPlayFocus = remember { FocusRequester() }
    // Episodes whose cached playback check has failed are hidden from the details screen.
    val detailEpisodes = details.value?.episodes.orEmpty().filter { candidate ->
        playbackRevision.intValue
        // sourceHealth.cached returns null for an episode that has never been checked. The !=
        // false test therefore keeps unknown and passing episodes and hides only a recorded
        // failure. The playbackRevision read above makes the list recompute when failures are
        // recorded or cleared.
        val media = selected.value
        media != null &&
            sourceHealth.cached(playbackKey(provider, sourceId, media.id, candidate.id)) != false
    }
    // History entry of the selected programme, or null. The libraryRevision read re-evaluates it
    // after the library changes.
    val previousViewing = selected.value?.let { media ->
        libraryRevision.intValue
        library.entries("history").firstOrNull { it.media.id == media.id }
    }
    // The history episode only when it is among the visible episodes. When it is hidden or there
    // is no history, this is null.
    val continueEpisode = detailEpisodes.firstOrNull { it.id == previousViewing?.episodeId }
    // Restarts whenever the selection, source, player visibility, busy flag or first/continue
    // episode changes. Focus is then put back on the play button after each details reload or
    // return from the player.
    LaunchedEffect(
        tv,
        selected.value?.id,
        sourceId.value,
        playing.value != null,
        busy.value,
        continueEpisode?.id,
        detailEpisodes.firstOrNull()?.id,
    ) {
        // The grid is scrolled to index 2 first so that this item gets composed. A requester on an
        // item that is not laid out cannot take focus.
        if (tv && selected.value != null && playing.value == null && !busy.value && detailEpisodes.isNotEmpty()) {
            detailsGrid.scrollToItem(2)
            // Suspends until item 2 has been laid out, and then one more frame passes. Right after
            // leaving the player the grid is new and its play button may not be attached yet, so a
            // failed request is ignored; the reload of the details runs this again.
            snapshotFlow { detailsGrid.layoutInfo.visibleItemsInfo.any { it.index == 2 } }.first { it }
            withFrameNanos { }
            runCatching { detailsPlayFocus.requestFocus() }
        }
    }
    val returnFocus = remember { FocusRequester() }
    val returnFocusId = remember { mutableStateOf<String?>(null) }
    // Keyed on whether anything is selected, so it runs on each return to the grid. When a card id
    // was remembered, it focuses that card. runCatching covers the case where the card is not
    // composed.
    LaunchedEffect(selected.value == null) {
        if (selected.value == null && tv && returnFocusId.value != null) {
            withFrameNanos { }
            runCatching { returnFocus.requestFocus() }
        }
    }
    // Any new selection, or clearing it, starts the details grid from its top.
    LaunchedEffect(selected.value?.id) {
        detailsGrid.scrollToItem(0)
    }
    // Requires the context to be a ComponentActivity; any other context fails this cast.
    val lifecycle = (context as ComponentActivity).lifecycle
    val appResumed = remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    // The observer updates appResumed on every lifecycle event and is removed when the composable
    // leaves, so it cannot outlive it.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            appResumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Refreshes once right away on each resume, then once a minute. Pausing changes the key, which
    // cancels the loop at its delay.
    LaunchedEffect(appResumed.value) {
        if (!appResumed.value) return@LaunchedEffect
        while (true) {
            sourceAppRefreshSources(subscription, refreshingSources, pendingManifest)
            delay(60_000L)
        }
    }
    // Applies a new manifest only on the home screen, in this order: swap providers, forget
    // playback failures, bump playbackRevision so hidden episodes reappear, invalidate the
    // provider catalogue, and bump healthRevision to probe again. Clearing pendingManifest reruns
    // this effect, which then does nothing. The reload bump changes the catalogue signature, so
    // the new sources get pushed.
    LaunchedEffect(pendingManifest.value, selected.value) {
        val manifest = pendingManifest.value
        if (manifest != null && selected.value == null) {
            providers.value = manifest.providers
            sourceHealth.clearPlaybackFailures()
            playbackRevision.intValue += 1
            playbackNotice.value = null
            provider.invalidateCatalogue()
            healthRevision.intValue += 1
            pendingManifest.value = null
            reload.intValue += 1
        }
    }
    // A new provider list or a healthRevision bump cancels the running probe pass and starts
    // another.
    LaunchedEffect(providers.value, healthRevision.intValue) {
        probeGeneration.intValue = probeGeneration.intValue + 1
        val generation = probeGeneration.intValue
        checkingSources.value = true
        // Three permits, so at most three probes run at once. coroutineScope returns only after
        // every probe launched inside it has finished, and the finally waits for that.
        val limit = Semaphore(3)
        try {
            coroutineScope {
                probeSources(providers, sourceId, sourceHealth, availability, limit, healthRevision)
            }
        } finally {
            // For example, pass 4 is cancelled when pass 5 starts. Pass 4 then sees 4 != 5 and
            // leaves the flag set until pass 5 ends.
            if (generation == probeGeneration.intValue) {
                checkingSources.value = false
            }
        }
    }
    // Only sources whose probe has passed. Sources still being probed are left out until their
    // result arrives.
    val usableSources = providers.value.filter { availability[SourceProbe.key(it)] == true }
    // Example: probed keys a and b with reload 2 give the signature a|b:2. The set is pushed only
    // while nothing is selected. A change made during details viewing waits, because
    // selected.value == null is one of the keys.
    LaunchedEffect(usableSources.map { SourceProbe.key(it) }, selected.value == null, reload.intValue) {
        val signature = usableSources.map { SourceProbe.key(it) }.joinToString("|") + ":" + reload.intValue
        if (selected.value == null && appliedCatalogue.value != signature) {
            provider.updateSources(usableSources)
            appliedCatalogue.value = signature
            catalogueRevision.intValue += 1
        }
    }
    // Periodic synchronization. Nothing runs while paused, while probes are running or when no
    // source is usable. A result of true only marks a pending apply; it does not touch the shown
    // grid.
    LaunchedEffect(appResumed.value, usableSources.map { SourceProbe.key(it) }, checkingSources.value) {
        if (!appResumed.value || checkingSources.value || usableSources.isEmpty()) return@LaunchedEffect
        while (true) {
            // due() is asked once a minute, so the synchronizer decides how often a sync really
            // runs.
            if (catalogueSynchronizer.due()) {
                syncingCatalogue.value = true
                try {
                    if (catalogueSynchronizer.synchronize(usableSources, catalogueCache, library)) {
                        catalogueSyncPending.value = true
                    }
                } finally {
                    syncingCatalogue.value = false
                }
            }
            delay(60_000L)
        }
    }
    // Applies a finished sync on the home screen. It reloads the shown items and counts from the
    // cache, refreshes library readers and invalidates the provider. The reload bump changes the
    // signature, which pushes sources and restarts paging.
    LaunchedEffect(catalogueSyncPending.value, selected.value == null) {
        if (catalogueSyncPending.value && selected.value == null) {
            items.value = catalogueCache.load(shownCatalogueKey.value).entries.map { it.media }
            cachedCounts.value = catalogueCache.counts()
            libraryRevision.intValue += 1
            provider.invalidateCatalogue()
            catalogueSyncPending.value = false
            reload.intValue += 1
        }
    }
    val warmingCatalogue = remember { mutableStateOf(false) }
    // Fills the cache of the sections that are not shown, so switching to them starts with content.
    LaunchedEffect(catalogueRevision.intValue) {
        // Uses the current usableSources captured at the restart. With none usable, nothing is
        // warmed.
        if (usableSources.isEmpty()) return@LaunchedEffect
        warmingCatalogue.value = true
        try {
            // Example: while on 电影, only 剧集 and 直播 are considered. A section whose cache already
            // holds entries is skipped.
            for (target in listOf("电影", "剧集", "直播").filter { it != section.value }) {
                val filters = browsePreferences.load(target)
                val key = CatalogueCacheCodec.key(target, filters, "")
                if (catalogueCache.load(key).entries.isNotEmpty()) continue
                try {
                    // Read before the network call, so save receives the generation that was
                    // current when this fetch began.
                    val generation = catalogueCache.generation()
                    // A separate provider, so warming never changes the sources or catalogue of
                    // the provider behind the visible grid.
                    val warm = UnifiedProvider()
                    warm.updateSources(usableSources)
                    // Only page 1 is fetched. Live uses an empty category and the others use
                    // group: followed by the section name.
                    val result = warm.page(
                        target == "直播",
                        1,
                        category = if (target == "直播") "" else "group:$target",
                        filters = filters,
                    )
                    val entries = result.items.map { item -> LibraryEntry(item, warm.snapshot(item.id)) }
                    // The cache write and the count run on the IO dispatcher. The new counts are
                    // assigned back on the caller's context.
                    cachedCounts.value = withContext(Dispatchers.IO) {
                        catalogueCache.save(key, target, entries, 1, filters, "", generation)
                        catalogueCache.counts()
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                }
            }
        } finally {
            warmingCatalogue.value = false
        }
    }
    // Metadata is cleared first, so the previous programme's data never shows for the new one.
    // Live programmes and an empty selection skip the lookup.
    LaunchedEffect(sourceId.value, selected.value?.id) {
        douban.value = null
        val media = selected.value
        if (media == null || media.isLive) {
            loadingDouban.value = false
            return@LaunchedEffect
        }
        loadingDouban.value = true
        try {
            douban.value = doubanRepository.lookup(media)
        } finally {
            loadingDouban.value = false
        }
    }
    // Pages the catalogue for the current section, filters and search. It shows the cache right
    // away, then fetches page by page, merges and sorts into items, and saves back to the cache.
    // Any key change or catalogueRevision bump cancels it and starts over from page 1.
    LaunchedEffect(submitted.value, catalogueRevision.intValue, browseFilters.value, section.value) {
        val cacheKey = CatalogueCacheCodec.key(section.value, browseFilters.value, submitted.value)
        val generation = catalogueCache.generation()
        val cached = catalogueCache.load(cacheKey)
        // A different key means a switch: the cached items replace the grid, the remembered return
        // card is dropped and the grid goes to its top. With the same key, the cache is loaded
        // only when the grid is empty.
        if (shownCatalogueKey.value != cacheKey) {
            shownCatalogueKey.value = cacheKey
            items.value = cached.entries.map { it.media }
            returnFocusId.value = null
            homeGrid.scrollToItem(0)
        } else if (items.value.isEmpty()) {
            items.value = cached.entries.map { it.media }
        }
        // Assumes more until the first page reports otherwise.
        hasMore.value = true
        catalogueError.value = null
        // With no usable source, the grid keeps showing only cached content.
        if (usableSources.isEmpty()) return@LaunchedEffect
        // Hands every cached entry back to the provider before paging.
        cached.entries.forEach { entry -> provider.restore(entry) }
        var fresh = emptyList<MediaItem>()
        var nextPage = 1
        try {
            while (true) {
                loadingCatalogue.value = true
                // The retry counter as it was before this attempt. After a failure, the loop waits
                // until something changes catalogueRetry, then tries the same page again.
                val retryAtStart = catalogueRetry.intValue
                try {
                    val result = provider.page(
                        liveMode,
                        nextPage,
                        submitted.value,
                        if (liveMode) "" else "group:" + section.value,
                        filters = browseFilters.value,
                    )
                    // If the cache generation changed during the request, the result is dropped
                    // and the effect ends without writing.
                    if (generation != catalogueCache.generation()) return@LaunchedEffect
                    // Accumulates every page of this run. distinctBy keeps the first copy of each
                    // id.
                    fresh = (fresh + result.items).distinctBy { it.id }
                    // While pages that the cache already holds are reloaded, the cache is not rewritten.
                    val refreshingCache = nextPage < cached.pages && result.hasMore
                    // Fresh items come first, so for a shared id the new copy wins. Cached items
                    // missing from the new pages stay in the grid.
                    val combined = (fresh + items.value).distinctBy { it.id }
                    // A grid still at its top stays there. Otherwise the lazy grid would follow its
                    // first shown card to wherever the new order puts it, e.g. to the end.
                    val atTop = homeGrid.firstVisibleItemIndex == 0 && homeGrid.firstVisibleItemScrollOffset == 0
                    // Live keeps the source order. Other sections sort descending by rating or
                    // popularity for the two named sorts, and by year for any other sort value.
                    items.value = if (liveMode) {
                        combined
                    } else {
                        when (browseFilters.value.sort) {
                            "片源评分" -> combined.sortedByDescending { it.rating }
                            "片源热度" -> combined.sortedByDescending { it.popularity }
                            else -> combined.sortedByDescending { it.year }
                        }
                    }
                    // Applied at the next layout, after the new order is in place.
                    if (atTop) homeGrid.requestScrollToItem(0)
                    hasMore.value = result.hasMore
                    if (!refreshingCache) {
                        // At most 500 items are saved. Each one merges the origins of its new
                        // entry with those of the cached entry for that id, deduplicated by key
                        // plus item id. An origin without an item object throws and takes the
                        // failure branch.
                        val entries = items.value.take(500).map { item ->
                            val existing = cached.entries.firstOrNull { it.media.id == item.id }
                            val entry = LibraryEntry(item, provider.snapshot(item.id))
                            val origins = (
                                CatalogueReconcile.origins(entry) +
                                    (existing?.let { CatalogueReconcile.origins(it) } ?: emptyList())
                                ).distinctBy { it.optString("key") + ":" + it.getJSONObject("item").getString("id") }
                            entry.copy(origins = JSONArray(origins).toString())
                        }
                        cachedCounts.value = withContext(Dispatchers.IO) {
                            // nextPage is saved as the page count, which becomes cached.pages on
                            // the next run.
                            catalogueCache.save(cacheKey, section.value, entries, nextPage, browseFilters.value, submitted.value, generation)
                            catalogueCache.counts()
                        }
                    }
                    Log.i("ObnedorCatalogue", "batch=" + nextPage + " count=" + items.value.size + " more=" + hasMore.value)
                    catalogueError.value = null
                    // Advances only after a success, so a failed page is requested again.
                    nextPage += 1
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    // Shows the failure message, or 加载失败 when there is none, and stops the spinner
                    // while waiting for a retry.
                    catalogueError.value = failure.message ?: "加载失败"
                    loadingCatalogue.value = false
                    snapshotFlow { catalogueRetry.intValue }.first { it != retryAtStart }
                    continue
                }
                loadingCatalogue.value = false
                if (!hasMore.value) break
                // Pages already held by the cache load back to back. Example: with cached.pages =
                // 3, pages 1 to 3 load at once and page 4 waits for scrolling.
                if (nextPage > cached.pages) {
                    // Waits until the grid is scrolled close to its end before loading the next batch.
                    snapshotFlow {
                        val layout = homeGrid.layoutInfo
                        selected.value == null && (
                            items.value.isEmpty() ||
                                (layout.visibleItemsInfo.lastOrNull()?.index ?: -1) >= layout.totalItemsCount - 9
                            )
                    }.first { it }
                }
            }
        } finally {
            // Also runs on cancellation, so a restart never leaves the spinner on.
            loadingCatalogue.value = false
        }
    }
    // Loads details when no episode is chosen and resolves a playable source when one is. Any
    // change of source, selection, episode or reload restarts it after the fallback state from the
    // last attempt is cleared.
    LaunchedEffect(sourceId.value, selected.value, episode.value, reload.intValue) {
        fallbackJob.value?.cancel()
        switchingSource.value = false
        fallbackPosition.value = null
        failedRoutes.clear()
        failedUrls.clear()
        fallbackAttempts.intValue = 0
        error.value = null
        // With nothing selected, only the reset above happens.
        val media = selected.value ?: return@LaunchedEffect
        busy.value = true
        try {
            val chosen = episode.value
            if (chosen == null) {
                // Cleared first so the screen shows loading rather than the previous programme's
                // details.
                details.value = null
                // Must be set before details() so the chosen source applies. Blank means
                // automatic.
                provider.preferredSource = sourceId.value
                details.value = provider.details(media.id)
            } else {
                // A non-null result switches the TV screen to the full-screen player below.
                playing.value = provider.resolve(PlayRequest(media.id, chosen.id))
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Shows the failure message, or 加载失败，请重试 when there is none.
            error.value = failure.message ?: "加载失败，请重试"
        } finally {
            busy.value = false
        }
    }
    // Enabled only when no menu or dialog is open, so back then goes to that dialog's own
    // dismissal. exitHandler gets the current values plus a setter for each holder it may change.
    BackHandler(
        !profileMenu.value && !searchDialog.value && libraryMenu.value == null && !programmeMenu.value &&
            filterMenu.value == null && !exitDialog.value,
    ) {
        exitHandler(
            selected.value, playing.value, episode.value, fallbackJob.value, { switchingSource.value = it }, { playing.value = it },
            { episode.value = it }, { selected.value = it }, { details.value = it }, { sourceId.value = it },
            { playbackNotice.value = it }, { exitDialog.value = it },
        )
    }
    val trackingMedia = selected.value
    val trackingEpisode = episode.value
    // Resume point only for the chosen episode of a non-live programme. Without an episode it is
    // null.
    val resumeEntry = if (trackingMedia != null && trackingEpisode != null) {
        library.entries("history").firstOrNull {
            it.media.id == trackingMedia.id && it.episodeId == trackingEpisode.id && !trackingMedia.isLive
        }
    } else {
        null
    }
    // On TV a playing source takes the whole screen. Returning here skips the home layout and
    // every dialog below.
    if (tv && playing.value != null) {
        Surface(Modifier.fillMaxSize()) {
            PlaybackContent(
                failedRoutes,
                provider,
                failedUrls,
                library,
                scope,
                resumeEntry,
                trackingMedia,
                trackingEpisode,
                playing,
                selected,
                episode,
                switchingSource,
                fallbackPosition,
                libraryRevision,
                fallbackAttempts,
                playbackNotice,
                fallbackJob,
                details,
                sourceId,
            )
        }
        return
    }
    // Otherwise one layout draws browse and details with all shared holders. It also receives the
    // playing state and fallback fields.
    ScenicSurface(playing.value == null) {
        SourceAppLayout(
            tv,
            provider,
            liveMode,
            browsePreferences,
            homeGrid,
            detailsGrid,
            usableSources,
            sourceHealth,
            doubanRepository,
            continueEpisode,
            previousViewing,
            detailEpisodes,
            profileEntryFocus,
            library,
            selected,
            profileMenu,
            profile,
            libraryMenu,
            libraryRevision,
            busy,
            fallbackJob,
            switchingSource,
            playing,
            episode,
            details,
            sourceId,
            playbackNotice,
            searchEntryFocus,
            initialFocus,
            section,
            browseFilters,
            submitted,
            query,
            cachedCounts,
            checkingSources,
            refreshingSources,
            loadingCatalogue,
            warmingCatalogue,
            syncingCatalogue,
            searchDialog,
            reload,
            programmeMenu,
            failedRoutes,
            failedUrls,
            scope,
            resumeEntry,
            trackingMedia,
            trackingEpisode,
            fallbackPosition,
            fallbackAttempts,
            keyboard,
            filterDraft,
            filterMenu,
            error,
            catalogueError,
            items,
            playbackRevision,
            returnFocus,
            returnFocusId,
            catalogueRetry,
            hasMore,
            douban,
            loadingDouban,
            detailsPlayFocus,
        )
    }
    if (profileMenu.value) {
        // Remembered only while the dialog is open, so reopening it starts a new requester.
        val currentProfileFocus = remember { FocusRequester() }
        AlertDialog(
            onDismissRequest = { closeProfileMenu(tv, scope, profileMenu, profileEntryFocus) },
            confirmButton = { ProfileCloseButton(tv, scope, profileMenu, profileEntryFocus) },
            title = { profileSwitchTitle(profile) },
            text = {
                profileMenuBody(tv, profile, currentProfileFocus, scope, onProfileChange, profileMenu, profileEntryFocus)
            },
        )
    }
    libraryMenu.value?.let { kind ->
        val entries = remember(kind, libraryRevision.intValue) { library.entries(kind) }
        AlertDialog(
            onDismissRequest = { libraryMenu.value = null },
            confirmButton = {
                RemoteTextButton({ libraryMenu.value = null }) { Text("关闭") }
            },
            title = { Text(if (kind == "history") "观看历史" else "收藏") },
            text = {
                LazyColumn(Modifier.heightIn(max = 440.dp)) {
                    sourceListItems(
                        entries,
                        usableSources,
                        kind,
                        provider,
                        library,
                        selected,
                        sourceId,
                        episode,
                        details,
                        libraryMenu,
                        playbackNotice,
                        libraryRevision,
                        this,
                    )
                }
            },
        )
    }
    // The cancel button focuses itself when shown, so the remote starts on 取消 and not on 退出.
    if (exitDialog.value) {
        val cancelFocus = remember { FocusRequester() }
        AlertDialog(
            onDismissRequest = { exitDialog.value = false },
            confirmButton = { ExitButton(onExit, exitDialog) },
            dismissButton = { CancelExitButton(cancelFocus, exitDialog) },
            title = { Text("退出追剧？") },
            text = { Text("确定要退出吗？") },
        )
    }
    // Dismissing passes false as the last argument. The field's keyboard actions pass submit =
    // true.
    if (searchDialog.value) {
        val searchFocus = remember { FocusRequester() }
        AlertDialog(
            onDismissRequest = {
                sourceAppCloseSearch(keyboard, focusManager, scope, query, submitted, reload, searchDialog, tv, searchEntryFocus, selected, false)
            },
            confirmButton = {
                SearchSubmitButton(keyboard, focusManager, scope, tv, query, submitted, reload, searchDialog, searchEntryFocus, selected)
            },
            dismissButton = {
                SearchCloseButton(keyboard, focusManager, scope, tv, query, submitted, reload, searchDialog, searchEntryFocus, selected)
            },
            title = { Text("搜索") },
            text = {
                SearchField(searchFocus, keyboard, focusManager, scope, tv, query, submitted, reload, searchDialog, searchEntryFocus, selected)
            },
        )
    }
    filterMenu.value?.let { kind ->
        val singleChoice = listOf("年份", "排序").contains(kind)
        AlertDialog(
            onDismissRequest = { filterMenu.value = null },
            confirmButton = {
                RemoteTextButton({
                    // Applying changes browseFilters. This restarts paging for the new key and
                    // saves the filters for the section.
                    browseFilters.value = filterDraft.value
                    filterMenu.value = null
                }) { Text("应用") }
            },
            dismissButton = {
                RemoteTextButton({ filterMenu.value = null }) { Text("取消") }
            },
            title = { MenuTitle(kind, singleChoice) },
            text = {
                Column {
                    Text(if (singleChoice) "选择一项，点击应用保存。" else "同类满足任意一项；不限表示不限制。")
                    // Three columns on TV and two on phones, capped at 380dp high so long option
                    // lists scroll.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(if (tv) 3 else 2),
                        modifier = Modifier.heightIn(max = 380.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        val options = BrowseOptions.options(kind)
                        items(options) { option -> filterOption(option, kind, filterDraft) }
                    }
                }
            },
        )
    }
    // Shown only while a programme is selected. Clearing the selection hides it even when the flag
    // stays set.
    if (programmeMenu.value && selected.value != null) {
        AlertDialog(
            onDismissRequest = { programmeMenu.value = false },
            confirmButton = { ProgrammeMenuCloseButton(programmeMenu) },
            title = { Text("直播节目单") },
            text = { ProgrammeList(provider, sourceId, episode, programmeMenu, selected) },
        )
    }
}

/**
 * Requires a selection, since the !! fails on null. It stores the media with the provider's
 * snapshot, then bumps the revision so favourite labels and library lists refresh.
 */
internal fun toggleLibraryEntry(
    library: ViewingLibrary,
    provider: UnifiedProvider,
    selected: MutableState<MediaItem?>,
    libraryRevision: MutableIntState,
) {
    library.toggle(LibraryEntry(selected.value!!, provider.snapshot(selected.value!!.id)))
    libraryRevision.intValue += 1
}

@Composable
internal fun FavoriteButtonText(
    library: ViewingLibrary,
    libraryRevision: MutableIntState,
    selected: MutableState<MediaItem?>,
) {
    // Reading the revision makes this label recompose when the library changes.
    libraryRevision.intValue
    // Requires a selection for the same reason as toggleLibraryEntry.
    Text(if (library.favorite(selected.value!!.id)) "取消收藏" else "收藏")
}

/**
 * Switches section and loads that section's own saved filters and query. The query field is reset
 * to match. The new values key the save effect and the paging effect.
 */
internal fun selectBrowseSection(
    value: String,
    browsePreferences: BrowsePreferences,
    section: MutableState<String>,
    browseFilters: MutableState<BrowseFilters>,
    submitted: MutableState<String>,
    query: MutableState<String>,
) {
    section.value = value
    browseFilters.value = browsePreferences.load(value)
    submitted.value = browsePreferences.query(value)
    query.value = submitted.value
}

@Composable
internal fun SectionButtonText(
    value: String,
    section: MutableState<String>,
    cachedCounts: MutableState<Map<String, Int>>,
) {
    // Example: a selected 电影 with 12 cached items reads ✓ 电影 (12). A section with no count shows
    // 0.
    Text("${if (section.value == value) "✓ " else ""}$value (${cachedCounts.value[value] ?: 0})")
}

@Composable
private fun SourceButtonText(
    provider: UnifiedProvider,
    selected: MutableState<MediaItem?>,
    sourceId: MutableState<String>,
) {
    // Requires a selection. The choices come from the provider for that programme.
    val sources = provider.sourceChoices(selected.value!!.id)
    // A blank id, or one not among the choices, shows the automatic label.
    val sourceName = sources.firstOrNull { it.id == sourceId.value }?.name ?: "自动 · 清晰度优先"
    Text("节目源：$sourceName")
}

/**
 * Tab shell with settings pages. settingsPage null shows the tabs; each settings page returns to
 * Overview, and Overview's save or close returns to the tabs. The configured text scale is
 * provided to everything inside.
 */
@Composable
fun SourceApp(
    config: AppConfig,
    tv: Boolean,
    profile: Int,
    onProfileChange: (Int) -> Unit,
) {
    var settingsPage by remember { mutableStateOf<SettingsPage?>(null) }
    val profileDialogFocus = remember { FocusRequester() }
    val currentProfileFocus = remember { FocusRequester() }
    val profileEntryFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val profileMenuState = remember { mutableStateOf(false) }
    // Delegated from profileMenuState, so this function can use a plain var while profileMenuBody
    // receives the same MutableState.
    var profileMenu by profileMenuState

    CompositionLocalProvider(LocalContentTextScale provides config.textScale) {
        when (settingsPage) {
            SettingsPage.Overview -> {
                SettingsScreen(
                    profile = profile,
                    onBack = null,
                    onSaved = { settingsPage = null },
                    onClose = { settingsPage = null },
                    onOpenProviderSettings = { settingsPage = SettingsPage.Provider },
                    onOpenPlayerSettings = { settingsPage = SettingsPage.Player },
                    onOpenToolsSettings = { settingsPage = SettingsPage.Tools },
                    onOpenAboutSettings = { settingsPage = SettingsPage.About }
                )
            }
            SettingsPage.Provider -> {
                SettingsScreen(
                    profile = profile,
                    onBack = { settingsPage = SettingsPage.Overview },
                    onSaved = { settingsPage = SettingsPage.Overview },
                    onClose = { settingsPage = SettingsPage.Overview }
                )
            }
            SettingsPage.Player -> {
                PlayerSettingsScreen(
                    profile = profile,
                    onBack = { settingsPage = SettingsPage.Overview },
                    onSaved = { settingsPage = SettingsPage.Overview },
                    onClose = { settingsPage = SettingsPage.Overview }
                )
            }
            SettingsPage.Tools -> {
                SourceToolsScreen(
                    profile = profile,
                    onBack = { settingsPage = SettingsPage.Overview },
                    onSaved = { settingsPage = SettingsPage.Overview },
                    onCleared = { settingsPage = SettingsPage.Overview },
                    onClose = { settingsPage = SettingsPage.Overview }
                )
            }
            SettingsPage.About -> {
                AboutScreen(
                    onBack = { settingsPage = SettingsPage.Overview },
                    onClose = { settingsPage = SettingsPage.Overview }
                )
            }
            // Tabs 0 to 2 map to their screens. Every other index shows the settings entry.
            null -> {
                TvShell {
                    RemoteTabLayout(
                        titles = listOf("搜索", "媒体库", "记录", "设置"),
                        focusedTitles = listOf("搜索 聚合播放", "媒体库 本地片单", "记录 观看轨迹", "设置 点此进入")
                    ) { index, focusMode ->
                        when (index) {
                            0 -> SearchScreen(profile, focusMode = focusMode)
                            1 -> LibraryScreen(profile, focusMode = focusMode)
                            2 -> HistoryScreen(profile, focusMode = focusMode)
                            else -> SettingsEntry(
                                profile = profile,
                                onProfileMenuRequest = { profileMenu = true },
                                profileDialogFocus = profileDialogFocus,
                                profileEntryFocus = profileEntryFocus,
                                focusMode = focusMode,
                                onSettings = { settingsPage = SettingsPage.Overview }
                            )
                        }
                    }
                }
            }
        }
        // Here choosing another profile also closes the dialog after onProfileChange. Choosing the
        // current one goes through closeProfileMenu inside selectProfile.
        if (profileMenu) {
            AlertDialog(
                onDismissRequest = { profileMenu = false },
                confirmButton = {
                    RemoteOutlinedButton(onClick = { profileMenu = false }) { Text("关闭") }
                },
                title = { Text("选择用户配置") },
                text = {
                    profileMenuBody(tv, profile, currentProfileFocus, scope, { onProfileChange(it); profileMenu = false }, profileMenuState, profileEntryFocus)
                }
            )
        }
    }
}

@Composable
private fun CurrentProfileText(
    profile: Int,
    focused: Boolean,
    onRequestProfileMenu: () -> Unit,
    focusRequester: FocusRequester,
) {
    // Focused: ◀ 用户 3（确认切换）. Not focused: 用户 3（按确认）.
    Text(
        text = (if (focused) "◀ 用户 $profile" else "用户 $profile") +
            if (focused) "（确认切换）" else "（按确认）",
        modifier = Modifier
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
                    // Center and Enter are consumed on both down and up. Only the down event opens
                    // the menu, so one press opens it once and its up event reaches no other
                    // handler.
                    if (event.type == KeyEventType.KeyDown) onRequestProfileMenu()
                    true
                } else {
                    false
                }
            }
            // Focusable, so the remote can reach the entry and its key handler gets Center.
            .focusable()
    )
}

@Composable
private fun SettingsEntry(
    profile: Int,
    onProfileMenuRequest: () -> Unit,
    profileDialogFocus: FocusRequester,
    profileEntryFocus: FocusRequester,
    focusMode: Boolean,
    onSettings: () -> Unit,
) {
    // Takes 62% of the width with 24dp padding.
    Column(modifier = Modifier.fillMaxWidth(0.62f).padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("按 上/下/左/右 移动，按 中间 确认。")
        CurrentProfileText(
            profile = profile,
            focused = focusMode,
            onRequestProfileMenu = onProfileMenuRequest,
            focusRequester = profileEntryFocus
        )
        OutlinedButton(
            onClick = onSettings,
            modifier = Modifier.fillMaxWidth(),
            shape = RectangleShape
        ) {
            TextActionLabel(
                text = "配置接口、播放器和解析",
                focused = focusMode,
                focusRequester = profileDialogFocus
            )
        }
        Text("空间不足时菜单自动压缩到左侧，保持可操作。")
    }
}

private fun selectProfile(
    number: Int,
    profile: Int,
    onProfileChange: (Int) -> Unit,
    tv: Boolean,
    scope: CoroutineScope,
    profileMenu: MutableState<Boolean>,
    profileEntryFocus: FocusRequester
) {
    // Picking the profile already in use only closes the menu. Any other number goes to
    // onProfileChange.
    if (number == profile) {
        closeProfileMenu(tv, scope, profileMenu, profileEntryFocus)
    } else {
        onProfileChange(number)
    }
}

@Composable
private fun ProfileCloseButton(
    tv: Boolean,
    scope: CoroutineScope,
    profileMenu: MutableState<Boolean>,
    profileEntryFocus: FocusRequester
) {
    RemoteTextButton(
        onClick = { closeProfileMenu(tv, scope, profileMenu, profileEntryFocus) },
        text = { Text("✕ 关闭") }
    )
}

/**
 * Must receive entries with distinct media ids, because those ids are the list keys and a lazy
 * list rejects duplicate keys. An empty list shows a placeholder row instead.
 */
private fun LazyListScope.sourceListItems(
    entries: List<LibraryEntry>,
    usableSources: List<Any>,
    kind: String,
    provider: UnifiedProvider,
    library: ViewingLibrary,
    selected: MutableState<MediaItem?>,
    sourceId: MutableState<String>,
    episode: MutableState<Episode?>,
    details: MutableState<MediaDetails?>,
    libraryMenu: MutableState<String?>,
    playbackNotice: MutableState<String?>,
    libraryRevision: MutableIntState,
    lazyList: LazyListScope
) {
    if (entries.isEmpty()) {
        lazyList.item {
            Text(if (kind == "history") "还没有观看记录" else "还没有收藏，进入节目后可以收藏")
        }
    }
    items(entries.size, key = { entries[it].media.id }) { index ->
        SourceEntryItem(
            entries,
            usableSources,
            provider,
            library,
            kind,
            selected,
            sourceId,
            episode,
            details,
            libraryMenu,
            playbackNotice,
            libraryRevision,
            index
        )
    }
    // When there are entries but no usable source, a notice row is added. The rows' open buttons
    // are disabled then.
    if (entries.isNotEmpty() && usableSources.isEmpty()) {
        lazyList.item { Text("没有可用播放源") }
    }
}

@Composable
private fun ExitButton(onExit: () -> Unit, exitDialog: MutableState<Boolean>) {
    RemoteTextButton(
        onClick = { confirmExit(onExit, exitDialog) },
        text = { Text("✕ 退出") }
    )
}

private fun confirmExit(onExit: () -> Unit, exitDialog: MutableState<Boolean>) {
    // The dialog is closed before onExit runs.
    exitDialog.value = false
    onExit()
}

@Composable
private fun CancelExitButton(cancelFocus: FocusRequester, exitDialog: MutableState<Boolean>) {
    RemoteTextButton(
        onClick = { exitDialog.value = false },
        modifier = Modifier.focusRequester(cancelFocus),
        text = { Text("✕ 取消") }
    )
    // Focuses 取消 once, when the dialog first composes.
    LaunchedEffect(Unit) {
        runCatching { cancelFocus.requestFocus() }
    }
}

@Composable
private fun SearchField(
    searchFocus: FocusRequester,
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
    // Done and Search both submit with the current draft, so either IME key works.
    OutlinedTextField(
        value = query.value,
        onValueChange = { text -> query.value = text },
        modifier = Modifier.focusRequester(searchFocus),
        label = { Text("标题、日期、集号或充数大王") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onDone = {
            sourceAppCloseSearch(
                keyboard,
                focusManager,
                scope,
                query,
                submitted,
                reload,
                searchDialog,
                tv,
                searchEntryFocus,
                selected,
                submit = true
            )
        }, onSearch = {
            sourceAppCloseSearch(
                keyboard,
                focusManager,
                scope,
                query,
                submitted,
                reload,
                searchDialog,
                tv,
                searchEntryFocus,
                selected,
                submit = true
            )
        }),
        singleLine = true
    )
    // Focuses the field once, when the dialog opens.
    LaunchedEffect(Unit) {
        runCatching { searchFocus.requestFocus() }
    }
}

// The profile dialog's body, shared by the home screen and the tab shell: ten profiles, the current
// one checked.
@Composable
private fun profileMenuBody(
    tv: Boolean,
    profile: Int,
    currentProfileFocus: FocusRequester,
    scope: CoroutineScope,
    onProfileChange: (Int) -> Unit,
    profileMenu: MutableState<Boolean>,
    profileEntryFocus: FocusRequester,
) {
    Column {
        Text("每个用户独立保存选项、片单缓存、观看历史和收藏。")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // TV layouts show five profiles per row, phones two
            for (row in ProfileStorage.numbers.toList().chunked(if (tv) 5 else 2)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (number in row) {
                        RemoteOutlinedButton(
                            onClick = { selectProfile(number, profile, onProfileChange, tv, scope, profileMenu, profileEntryFocus) },
                            modifier = Modifier.weight(1f).then(
                                if (number == profile) Modifier.focusRequester(currentProfileFocus) else Modifier
                            ),
                            contentPadding = PaddingValues(8.dp, 8.dp)
                        ) {
                            Text((if (number == profile) "✓ " else "") + "用户 " + number)
                        }
                    }
                }
            }
        }
    }
    // On TV focus starts on the checked profile. Phones keep the default focus.
    LaunchedEffect(Unit) {
        if (tv) currentProfileFocus.requestFocus()
    }
}

// Each source's health comes from the four-hour cache or from a probe, at most limit at a time. A
// chosen source that fails its probe is dropped in favour of the automatic choice.
private fun CoroutineScope.probeSources(
    providers: MutableState<List<MediaProvider>>,
    sourceId: MutableState<String>,
    sourceHealth: SourceHealth,
    availability: SnapshotStateMap<String, Boolean>,
    limit: Semaphore,
    healthRevision: MutableIntState,
) {
    providers.value.forEach { source ->
        val key = SourceProbe.key(source)
        // A cached result is copied into availability and no probe is launched for that source.
        sourceHealth.cached(key)?.let { cached -> availability[key] = cached; return@forEach }
        // Launched in the caller's scope, so that scope's coroutineScope waits for every probe
        // before it returns.
        launch {
            val available = limit.withPermit { SourceProbe.check(source) }
            // The result is recorded in the health cache before it is shown, so a cancelled pass
            // keeps any results already stored.
            sourceHealth.record(key, available)
            availability[key] = available
            // Only the source chosen at the time of the failure is reset to automatic.
            if (!available && sourceId.value == source.id) sourceId.value = ""
        }
    }
}

// Key of the cached playback check of a programme, or of one of its episodes, under the chosen source.
internal fun playbackKey(provider: UnifiedProvider, sourceId: MutableState<String>, mediaId: String, episodeId: String = "") =
    "playback:${sourceId.value.ifBlank { provider.id }}:$mediaId:$episodeId"

// One choice of the filter dialog: it toggles the draft, which 应用 applies. A blank choice is 不限.
@Composable
private fun filterOption(option: String, kind: String, filterDraft: MutableState<BrowseFilters>) {
    val values = filterDraft.value.values(kind)
    // Example: with no value for the kind, the blank choice shows ✓ 不限. With 2023 picked, only
    // that option shows the check.
    val chosen = if (option.isBlank()) values.isEmpty() else option in values
    // Changes only the draft. Nothing is applied until 应用.
    RemoteOutlinedButton(onClick = { filterDraft.value = filterDraft.value.toggle(kind, option) }) {
        Text((if (chosen) "✓ " else "") + option.ifBlank { "不限" }, maxLines = 1)
    }
}

// A library row: it opens the programme from its stored snapshot; history rows show where viewing
// stopped. 删除 takes the row out of the list.
@Composable
private fun SourceEntryItem(
    entries: List<LibraryEntry>,
    usableSources: List<Any>,
    provider: UnifiedProvider,
    library: ViewingLibrary,
    kind: String,
    selected: MutableState<MediaItem?>,
    sourceId: MutableState<String>,
    episode: MutableState<Episode?>,
    details: MutableState<MediaDetails?>,
    libraryMenu: MutableState<String?>,
    playbackNotice: MutableState<String?>,
    libraryRevision: MutableIntState,
    index: Int,
) {
    val entry = entries[index]
    // Example: episode e3 at 754000 ms reads · e3 · 12分, since 754000 / 60000 rounds down to 12.
    // Live and favourite rows show no position.
    val position = if (kind == "history" && !entry.media.isLive) " · ${entry.episodeId} · ${entry.positionMs / 60_000}分" else ""
    Row(verticalAlignment = Alignment.CenterVertically) {
        RemoteTextButton({
            // The stored snapshot is restored into the provider before selecting. Setting the
            // selection with a blank source and no episode makes the details effect load the
            // programme under automatic choice, and the dialog closes.
            provider.restore(entry)
            selected.value = entry.media
            sourceId.value = ""
            details.value = null
            episode.value = null
            playbackNotice.value = null
            libraryMenu.value = null
        }, Modifier.weight(1f), enabled = usableSources.isNotEmpty()) {
            Text(entry.media.title + position + if (entry.unavailable) " · 已下架" else "")
        }
        // Removes only this kind's row. The bump re-reads the dialog's entries.
        RemoteTextButton({ library.remove(kind, entry.media.id); libraryRevision.intValue += 1 }) { Text("删除") }
    }
}
