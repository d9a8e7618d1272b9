package com.obnedor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.obnedor.provider.standard.ProfileStorage
import kotlinx.coroutines.launch

@Composable
fun SourceApp(
    config: com.obnedor.provider.standard.AppConfig,
    tv: Boolean,
    profile: Int,
    onProfileChange: (Int) -> Unit,
) {
    // Null shows the tab shell. Any other value replaces the whole tab layout with that settings
    // page.
    var settingsPage by remember { mutableStateOf<SettingsPage?>(null) }
    val profileDialogFocus = remember { FocusRequester() }
    val currentProfileFocus = remember { FocusRequester() }
    // Shared by the profile entry text and the dialog's close path, so focus can be sent back to
    // the entry after a profile is picked.
    val profileEntryFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    var profileMenu by remember { mutableStateOf(false) }

    // Applies the configured text scale to every page below and to the profile dialog.
    CompositionLocalProvider(LocalContentTextScale provides config.textScale) {
        when (settingsPage) {
            SettingsPage.Overview -> {
                // Overview is the top settings level: it has no back action, and saving or closing
                // returns to the tabs. Each sub-page returns to Overview instead.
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
            // Same screen as Overview, but without the navigation callbacks, so it shows no links
            // to other pages.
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
            null -> {
                TvShell {
                    RemoteTabLayout(
                        titles = listOf("搜索", "媒体库", "记录", "设置"),
                        focusedTitles = listOf("搜索 聚合播放", "媒体库 本地片单", "记录 观看轨迹", "设置 点此进入")
                    ) { index, focusMode ->
                        when (index) {
                            // Index 3 and any higher index fall through to the settings entry.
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
        // The dialog is drawn over whichever page or tab is showing.
        if (profileMenu) {
            AlertDialog(
                onDismissRequest = { profileMenu = false },
                confirmButton = {
                    RemoteOutlinedButton(onClick = { profileMenu = false }) { Text("关闭") }
                },
                title = { Text("选择用户配置") },
                text = {
                    Column {
                        Text("每个用户独立保存选项、片单缓存、观看历史和收藏。")
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // TV layouts show five profiles per row, phones two
                            for (row in ProfileStorage.numbers.toList().chunked(if (tv) 5 else 2)) {
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    for (number in row) {
                                        // On TV, focus returns to the profile entry after the
                                        // dialog closes. The request runs in a launched coroutine,
                                        // after this click handler returns, rather than inside it.
                                        RemoteOutlinedButton(
                                            onClick = {
                                                if (number != profile) onProfileChange(number)
                                                profileMenu = false
                                                if (tv) scope.launch { profileEntryFocus.requestFocus() }
                                            },
                                            modifier = Modifier.weight(1f).then(
                                                if (number == profile) Modifier.focusRequester(currentProfileFocus) else Modifier
                                            ),
                                            contentPadding = PaddingValues(8.dp, 8.dp)
                                        ) {
                                            // The check mark marks the active profile. Picking it
                                            // again only closes the dialog and skips
                                            // onProfileChange.
                                            Text((if (number == profile) "✓ " else "") + "用户 " + number)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    LaunchedEffect(Unit) {
                        // Runs once when the dialog content first composes. On TV it puts initial
                        // focus on the current profile's button, the only one given
                        // currentProfileFocus.
                        if (tv) currentProfileFocus.requestFocus()
                    }
                }
            )
        }
    }
}

@androidx.compose.runtime.Composable
private fun CurrentProfileText(
    profile: Int,
    focused: Boolean,
    onRequestProfileMenu: () -> Unit,
    focusRequester: FocusRequester,
) {
    // The arrow and hint text change with focus mode so the remote user sees that Center opens the
    // profile menu.
    Text(
        text = (if (focused) "◀ 用户 $profile" else "用户 $profile") +
            if (focused) "（确认切换）" else "（按确认）",
        modifier = Modifier
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
                    // Both KeyDown and KeyUp of Center/Enter are consumed so the key never reaches
                    // other handlers, but only KeyDown opens the menu, so each press opens it
                    // once.
                    if (event.type == KeyEventType.KeyDown) onRequestProfileMenu()
                    true
                } else {
                    // Every other key passes through, so D-pad navigation away from this text
                    // still works.
                    false
                }
            }
    )
}

@androidx.compose.runtime.Composable
private fun SettingsEntry(
    profile: Int,
    onProfileMenuRequest: () -> Unit,
    profileDialogFocus: FocusRequester,
    profileEntryFocus: FocusRequester,
    focusMode: Boolean,
    onSettings: () -> Unit,
) {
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
            // profileDialogFocus is attached to this label inside the settings button, not to the
            // button itself.
            TextActionLabel(
                text = "配置接口、播放器和解析",
                focused = focusMode,
                focusRequester = profileDialogFocus
            )
        }
        Text("空间不足时菜单自动压缩到左侧，保持可操作。")
    }
}
