/*
 * Hosts the TV app's tab shell and settings pages. TvShell starts a one-time manifest refresh and
 * frames the content; RemoteTabLayout keeps the selected and focused tab indices and passes both
 * to the tab content. Every page draws through Page and reads its sources through currentSources.
 * Suspend work runs through failureOf, which turns an exception into the message the page shows.
 * Settings pages act on per-profile stores such as ViewingLibrary and SourceHealth, and report
 * back through onSaved, onCleared, onBack and onClose.
 */
package com.obnedor.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.obnedor.core.model.MediaItem
import com.obnedor.provider.standard.LibraryEntry
import com.obnedor.provider.standard.ProfileStorage
import com.obnedor.provider.standard.SourceHealth
import com.obnedor.provider.standard.SourceProbe
import com.obnedor.provider.standard.SourceSubscription
import com.obnedor.provider.standard.StandardSources
import com.obnedor.provider.standard.UnifiedProvider
import com.obnedor.provider.standard.ViewingLibrary
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Multiplies the font size of RemoteText and TextActionLabel; SourceApp provides AppConfig.textScale.
val LocalContentTextScale = compositionLocalOf { 1f }

// The settings pages SourceApp can show in place of the tab shell.
enum class SettingsPage { Overview, Provider, Player, Tools, About }

/**
 * Wraps content in a full-screen Surface. The refresh below runs once per entry into composition,
 * since its Unit key never changes. The two state holders passed to it are created inline, and
 * nothing here reads them.
 */
@Composable
fun TvShell(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Fetches the source manifest when the shell first shows and SourceRefreshPolicy says it is due,
    // as the home form does, so that the first search already covers the manifest's sources.
    LaunchedEffect(Unit) { sourceAppRefreshSources(SourceSubscription(context), mutableStateOf(false), mutableStateOf(null)) }
    Surface(modifier = Modifier.fillMaxSize()) { content() }
}

// A row of tabs above the selected tab's content. Focusing a tab selects it and shows its longer
// focused title; focusMode tells the content whether the selected tab currently holds focus.
@Composable
fun RemoteTabLayout(titles: List<String>, focusedTitles: List<String>, content: @Composable (index: Int, focusMode: Boolean) -> Unit) {
    // Only focus gain or a click changes this, so when focus moves down into the content, the last
    // tab stays selected.
    var selected by remember { mutableIntStateOf(0) }
    // Holds -1 while focus is outside the tab row.
    var focused by remember { mutableIntStateOf(-1) }
    val firstTab = remember { FocusRequester() }
    // Puts the remote on the first tab when the shell appears.
    LaunchedEffect(Unit) { firstTab.requestFocus() }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            titles.forEachIndexed { index, title ->
                val tab = (if (index == 0) Modifier.focusRequester(firstTab) else Modifier).onFocusChanged {
                    // A tab losing focus clears focused only while it still owns it. If tab 1
                    // gains focus before tab 0 reports its loss, focused stays 1 rather than
                    // dropping to -1.
                    if (it.isFocused) { focused = index; selected = index } else if (focused == index) focused = -1
                }
                // Falls back to the short title when focusedTitles has fewer entries than titles.
                RemoteTextButton(onClick = { selected = index }, modifier = tab) { RemoteText(if (focused == index) focusedTitles.getOrElse(index) { title } else title) }
            }
        }
        // True only while the shown tab holds focus. With tab 2 selected and focus in the content,
        // focused is -1, so the content gets false.
        content(selected, focused == selected)
    }
}

// A titled page column shared by the tabs and settings pages.
@Composable
private fun Page(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        RemoteText(title, style = MaterialTheme.typography.titleLarge)
        content()
    }
}

// The sources the tabs and settings work on: the last good manifest, else the built-in list.
private fun currentSources(context: Context) = SourceSubscription(context).cached()?.providers ?: StandardSources.initial()

// Runs block and returns its failure message (null on success); cancellation is rethrown.
private suspend fun failureOf(block: suspend () -> Unit): String? =
    try { block(); null } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { exception.message ?: exception.toString() }

/**
 * Each submit searches every current source through a fresh UnifiedProvider; message shows
 * progress, failure or the empty-result text.
 */
@Composable
fun SearchScreen(profile: Int, focusMode: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    // Shared by the button and the keyboard's search action. A blank query does nothing, and each
    // search runs in the screen's scope, so leaving the screen cancels it.
    val submit: () -> Unit = {
        if (query.isNotBlank()) scope.launch {
            message = "正在搜索…"
            // results changes only when search returns, so a failed search keeps the previous hits
            // on screen.
            val failure = failureOf { results = UnifiedProvider().apply { updateSources(currentSources(context)) }.search(query.trim()) }
            // On failure this shows 搜索失败： and the message, and on no hits 没有找到结果. Otherwise it is
            // null, which hides the message.
            message = failure?.let { "搜索失败：$it" } ?: if (results.isEmpty()) "没有找到结果" else null
        }
    }
    Page("搜索") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f).tvFocus(), singleLine = true, label = { Text("片名") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { submit() }))
            RemoteOutlinedButton(onClick = submit) { Text("搜索") }
        }
        message?.let { RemoteText(it) }
        // A blank year shows the bare title; otherwise the year follows in full-width brackets.
        LazyColumn { items(results) { RemoteText(if (it.year.isBlank()) it.title else "${it.title}（${it.year}）") } }
    }
}

// One ViewingLibrary list ("favorites" or "history") of the profile, read when the tab opens.
@Composable
private fun LibraryList(title: String, profile: Int, kind: String, empty: String, label: (LibraryEntry) -> String) {
    val context = LocalContext.current
    // Reloaded only when profile changes, not when entries are added while the tab is shown.
    val entries = remember(profile) { ViewingLibrary(context, profile).entries(kind) }
    Page(title) {
        if (entries.isEmpty()) RemoteText(empty)
        LazyColumn { items(entries) { RemoteText(label(it)) } }
    }
}

@Composable
fun LibraryScreen(profile: Int, focusMode: Boolean) = LibraryList("媒体库", profile, "favorites", "还没有收藏") { it.media.title }

@Composable
fun HistoryScreen(profile: Int, focusMode: Boolean) =
    LibraryList("记录", profile, "history", "还没有观看记录") { "${it.media.title} · ${it.positionMs / 60_000} 分" }

// With the open callbacks this is the settings overview; without them it is the provider page.
@Composable
fun SettingsScreen(
    profile: Int, onBack: (() -> Unit)?, onSaved: () -> Unit, onClose: () -> Unit,
    onOpenProviderSettings: (() -> Unit)? = null, onOpenPlayerSettings: (() -> Unit)? = null,
    onOpenToolsSettings: (() -> Unit)? = null, onOpenAboutSettings: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    val links = listOf("节目源" to onOpenProviderSettings, "播放器" to onOpenPlayerSettings, "工具" to onOpenToolsSettings, "关于" to onOpenAboutSettings)
    // Any non-null callback makes this the overview; with none, the provider page titled 节目源 is
    // drawn.
    val overview = links.any { it.second != null }
    Page(if (overview) "设置" else "节目源") {
        if (overview) {
            links.forEach { (label, open) -> if (open != null) RemoteOutlinedButton(onClick = open) { Text(label) } }
        } else {
            // Read once when the page enters composition, so a successful refresh below does not
            // change the names shown here.
            remember { currentSources(context) }.forEach { RemoteText(it.displayName) }
            // onSaved runs only after refresh returns. Success resets error to null, because
            // failureOf returns null. A failure shows 更新失败： and skips onSaved.
            RemoteOutlinedButton(onClick = {
                scope.launch { error = failureOf { SourceSubscription(context).refresh(); onSaved() }?.let { "更新失败：$it" } }
            }) { Text("更新节目源") }
            error?.let { RemoteText(it) }
        }
        // Sub-pages go back to the overview; the overview itself closes back to the tabs.
        if (onBack != null) RemoteTextButton(onClick = onBack) { Text("返回") } else RemoteTextButton(onClick = onClose) { Text("关闭") }
    }
}

@Composable
fun PlayerSettingsScreen(profile: Int, onBack: () -> Unit, onSaved: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    Page("播放器") {
        // Clears this profile's playback-failure records and calls onSaved at once, with no
        // message shown.
        RemoteOutlinedButton(onClick = { SourceHealth(context, profile).clearPlaybackFailures(); onSaved() }) { Text("清除播放失败记录") }
        RemoteTextButton(onClick = onBack) { Text("返回") }
    }
}

@Composable
fun SourceToolsScreen(profile: Int, onBack: () -> Unit, onSaved: () -> Unit, onCleared: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    Page("工具") {
        // Probes every current source afresh, 3 at a time as the home form does, records each result
        // in the profile's SourceHealth and shows how many are usable before going back.
        RemoteOutlinedButton(onClick = {
            scope.launch {
                message = "正在检测…"
                // message ends as null on success: the block sets the count, then failureOf
                // returns null and that value is assigned last.
                message = failureOf {
                    val sources = currentSources(context)
                    val health = SourceHealth(context, profile)
                    // At most three probes run at once; the others wait for a permit.
                    val limit = Semaphore(3)
                    // Waits for every probe. If one throws, the others are cancelled and failureOf
                    // reports it after 检测失败：.
                    val usable = coroutineScope {
                        sources.map { source -> async { limit.withPermit { SourceProbe.check(source) }.also { health.record(SourceProbe.key(source), it) } } }.awaitAll()
                    }.count { it }
                    message = "可用节目源 $usable/${sources.size}"
                    // Keeps the count visible for three seconds; cancelling the scope in that time
                    // skips onSaved.
                    delay(3_000)
                    onSaved()
                }?.let { "检测失败：$it" }
            }
        }) { Text("检测节目源") }
        // Clears source_health for every profile number, not only this profile, then calls
        // onCleared.
        RemoteOutlinedButton(onClick = {
            ProfileStorage.numbers.forEach { ProfileStorage.open(context, "source_health", it).edit().clear().apply() }
            onCleared()
        }) { Text("清除节目源缓存") }
        message?.let { RemoteText(it) }
        RemoteTextButton(onClick = onBack) { Text("返回") }
    }
}

@Composable
fun AboutScreen(onBack: () -> Unit, onClose: () -> Unit) {
    Page("土澳TV") {
        RemoteText("版本 ${BuildConfig.VERSION_NAME}")
        RemoteText(BuildConfig.APPLICATION_ID)
        RemoteTextButton(onClick = onBack) { Text("返回") }
    }
}

/**
 * A focused label gets a leading ▶ and bold weight. The inherited font size is multiplied by
 * LocalContentTextScale, so 16 sp at 1.25 becomes 20 sp.
 */
@Composable
fun TextActionLabel(text: String, focused: Boolean, focusRequester: FocusRequester) {
    val style = LocalTextStyle.current
    Text(if (focused) "▶ $text" else text, Modifier.focusRequester(focusRequester), fontWeight = if (focused) FontWeight.Bold else null,
        style = style.copy(fontSize = style.fontSize * LocalContentTextScale.current))
}
