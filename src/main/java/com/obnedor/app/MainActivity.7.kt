package com.obnedor.app

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaItem
import com.obnedor.provider.standard.UnifiedProvider
import kotlinx.coroutines.CoroutineScope

@Composable
private fun SearchSubmitButton(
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
    // This passes true to closeSearch, while the close button passes false; that flag is the only
    // difference between the two.
    RemoteTextButton(onClick = { closeSearch(keyboard, focusManager, scope, query, submitted, reload, searchDialog, tv, searchEntryFocus, selected, true) }) { Text("搜索") }
}

@Composable
private fun SearchCloseButton(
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
    RemoteTextButton(onClick = { closeSearch(keyboard, focusManager, scope, query, submitted, reload, searchDialog, tv, searchEntryFocus, selected, false) }) { Text("关闭") }
}

@Composable private fun MenuTitle(menu: String, single: Boolean) = Text("选择$menu · ${if (single) "单选" else "可多选"}")
@Composable
private fun ProgrammeList(provider: UnifiedProvider, sourceId: MutableState<String>, episode: MutableState<Episode?>, programmeMenu: MutableState<Boolean>, selected: MutableState<MediaItem?>) {
    // The height is capped at 420dp so that long source lists scroll inside the menu.
    LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
        // Clears any explicitly chosen source
        item { RemoteTextButton(onClick = { sourceId.value = ""; episode.value = null; programmeMenu.value = false }) { Text("自动最优源") } }
        // The menu requires an item to be selected; if selected is null when the list is built,
        // this throws.
        val item = selected.value!!
        val list = provider.sourceChoices(item.id)
        // Keys are source ids, so they must be unique within the list, because Compose rejects
        // duplicate keys in a lazy list.
        items(list.size, key = { list[it].id }) { index ->
            val source = list[index]
            // Like the automatic option, this clears the chosen episode and closes the menu; only
            // the stored source id differs.
            RemoteTextButton(onClick = { sourceId.value = source.id; episode.value = null; programmeMenu.value = false }) { Text("${source.name} 优先级${source.priority} 类型${source.type} 可用${source.available}") }
        }
    }
}
@Composable
private fun ProgrammeMenuCloseButton(programmeMenu: MutableState<Boolean>) = RemoteTextButton(onClick = { programmeMenu.value = false }) { Text("关闭") }
