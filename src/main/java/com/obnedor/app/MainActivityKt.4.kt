package com.obnedor.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import com.obnedor.provider.standard.LibraryEntry
import com.obnedor.provider.standard.UnifiedProvider
import com.obnedor.provider.standard.ViewingLibrary
import kotlinx.coroutines.CoroutineScope

/**
 * Picking the profile that is already active only closes the menu; onProfileChange fires only for
 * a different number.
 */
private fun selectProfile(
    number: Int,
    profile: Int,
    onProfileChange: (Int) -> Unit,
    tv: Boolean,
    scope: CoroutineScope,
    profileMenu: MutableState<Boolean>,
    profileEntryFocus: FocusRequester
) {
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

private fun androidx.compose.foundation.lazy.LazyListScope.sourceListItems(
    entries: List<LibraryEntry>,
    usableSources: List<Any>,
    kind: String,
    provider: UnifiedProvider,
    library: ViewingLibrary,
    selected: MutableState<Any?>,
    sourceId: MutableState<String?>,
    episode: MutableState<Any?>,
    details: MutableState<Any?>,
    libraryMenu: MutableState<Boolean>,
    playbackNotice: MutableState<String?>,
    libraryRevision: MutableIntState,
    lazyList: LazyListScope
) {
    // An empty list gets a single placeholder row instead, with wording chosen by kind ("history"
    // or anything else).
    if (entries.isEmpty()) {
        lazyList.item {
            Text(if (kind == "history") "还没有观看记录" else "还没有收藏，进入节目后可以收藏")
        }
    }
    // Keys are media ids, so each entry must have a distinct media.id; Compose lazy lists reject
    // duplicate keys at runtime.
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
    // Shown only when there are entries; an empty list already has its own placeholder, so the two
    // messages never appear together.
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

/**
 * The dialog flag is cleared before onExit runs, so the dialog is already dismissed when the exit
 * callback runs.
 */
private fun confirmExit(onExit: () -> Unit, exitDialog: MutableState<Boolean>) {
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
    // Runs once when the cancel button enters composition, so focus starts on the safe choice.
    // requestFocus throws if the requester is not yet attached, and runCatching swallows that.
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
    submitted: MutableState<Boolean>,
    reload: MutableIntState,
    searchDialog: MutableState<Boolean>,
    searchEntryFocus: FocusRequester,
    selected: MutableState<Any?>
) {
    OutlinedTextField(
        value = query.value,
        onValueChange = { text -> query.value = text },
        modifier = Modifier.focusRequester(searchFocus),
        label = { Text("标题、日期、集号或充数大王") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onDone = {
            closeSearch(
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
                dismiss = true
            )
        }, onSearch = {
            closeSearch(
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
                dismiss = true
            )
        }),
        singleLine = true
    )
    // Focuses the field once on entry; a failed request is ignored.
    LaunchedEffect(Unit) {
        runCatching { searchFocus.requestFocus() }
    }
}
