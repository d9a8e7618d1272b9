package com.obnedor.app

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaItem
import com.obnedor.provider.standard.LibraryEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun LazyGridScope.emptyListItem(usableSources: List<LiveProviderSelection>, isCheckingSources: Boolean) {
    item {
        // The checking notice shows only while no usable source exists yet.
        Text(
            if (isCheckingSources && usableSources.isEmpty()) "正在检测节目源，请稍候…" else "暂无匹配内容，请更换筛选条件。"
        )
    }
}

private fun LazyGridScope.continueWatchingItem(
    continueEpisode: Episode,
    busy: Boolean,
    detailsPlayFocus: FocusRequester,
    selectedItem: MediaItem?,
    previousViewing: LibraryEntry?,
    episodeState: MutableState<Episode?>
) {
    item {
        // Keyed on the episode, so the handler is rebuilt only when it changes.
        RemoteOutlinedButton(
            onClick = remember(continueEpisode) { { episodeState.value = continueEpisode } },
            enabled = !busy,
            modifier = Modifier.focusRequester(detailsPlayFocus)
        ) {
            // selectedItem must be non-null here. Live items show no minutes. Otherwise position
            // is whole minutes, rounded down: 150_000 ms shows 2; no prior entry shows 0.
            Text(
                "继续观看 · ${continueEpisode.title}" +
                    if (selectedItem!!.isLive) "" else " · ${(previousViewing?.positionMs ?: 0L) / 60_000}分"
            )
        }
    }
}

// On TV, focus goes back to the profile entry on the next frame.
private fun closeProfileMenu(
    tvMode: Boolean,
    scope: CoroutineScope,
    onProfileMenuOpenChange: (Boolean) -> Unit,
    profileEntryFocus: FocusRequester
) {
    onProfileMenuOpenChange(false)
    if (tvMode) scope.launch {
        // Waiting one frame lets the menu's closed state recompose first, so focus is requested
        // only after that frame.
        withFrameNanos { }
        profileEntryFocus.requestFocus()
    }
}

@Composable
fun profileSwitchTitle(activeProfileId: Int) {
    Text("切换用户 · 当前用户 $activeProfileId")
}
