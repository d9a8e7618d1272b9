/*
 * Renders the top of a title's detail screen in Compose, preferring Douban metadata and falling
 * back to the source's own fields whenever a Douban value is missing or blank. MovieDetailsHeader
 * either draws a short live-channel row and returns, or lays out a poster column beside an info
 * column. The poster reports which source it really displayed through onSource, and the header
 * stores that in state for the label under the image. ProgrammeRatings shows cached Douban data
 * first and then replaces it with a lookup result. Both composables pass the Douban IMDb id to
 * ImdbRatingText, which loads and shows the IMDb rating for each item and id pair.
 */
package com.obnedor.app

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.network.NetworkHeaders
import coil3.network.httpHeaders
import coil3.request.ImageRequest
import com.obnedor.core.model.MediaDetails
import com.obnedor.core.model.MediaItem
import com.obnedor.provider.standard.DoubanMetadata
import com.obnedor.provider.standard.DoubanRepository
import com.obnedor.provider.standard.ImdbRating
import com.obnedor.provider.standard.ImdbRepository

/**
 * Draws a rounded poster box that tries the primary URL first and then the fallback, and reports
 * the outcome through onSource.
 */
@Composable
fun MoviePoster(primary: String?, fallback: String?, title: String, modifier: Modifier = Modifier, onSource: (String) -> Unit = {}) {
    // Each failure flag is keyed on its own URL, so a new primary or fallback URL gets a fresh
    // attempt instead of staying marked as failed.
    val context = LocalContext.current; var failedPrimary by remember(primary) { mutableStateOf(false) }; var failedFallback by remember(fallback) { mutableStateOf(false) }
    val usePrimary = !primary.isNullOrBlank() && !failedPrimary
    // Only null is checked for the fallback here. A blank fallback gives a blank url, which the
    // https test below rejects, so it ends up reported as "暂无". Example: primary "" with an https
    // fallback loads the fallback without the Douban headers.
    val url = if (usePrimary) primary else if (fallback != null && !failedFallback) fallback else null
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        Text("暂无海报", style = MaterialTheme.typography.labelSmall)
        // Only https URLs are loaded. The placeholder text sits underneath, so it shows while
        // loading and after a failure. The Douban Referer and User-Agent headers go only with the
        // primary URL. A primary failure reports no source; the recomposition then tries the
        // fallback, and only a fallback failure, or no https URL to load, reports "暂无".
        if (!url.isNullOrBlank() && url.startsWith("https://")) AsyncImage(ImageRequest.Builder(context).data(url).apply { if (usePrimary) httpHeaders(NetworkHeaders.Builder().set("Referer", "https://movie.douban.com/").set("User-Agent", "ObnedorUnified/0.2").build()) }.build(), "$title 海报", Modifier.fillMaxSize(), contentScale = ContentScale.Crop, onSuccess = { onSource(if (usePrimary) "豆瓣" else "片源") }, onError = { Log.w("ObnedorPoster", "Image failed: primary=$usePrimary", it.result.throwable); if (usePrimary) failedPrimary = true else { failedFallback = true; onSource("暂无") } }) else LaunchedEffect(url) { onSource("暂无") }
    }
}

@Composable
fun MovieDetailsHeader(item: MediaItem, details: MediaDetails?, douban: DoubanMetadata?, loading: Boolean) {
    // posterSource is keyed on the Douban poster as well as the item, so it returns to "加载中" when
    // Douban data arrives with a new poster. The dialog and link-error flags reset only when the
    // item changes.
    val tv = LocalTvMode.current; val context = LocalContext.current; var posterSource by remember(item.id, douban?.poster) { mutableStateOf("加载中") }; var expanded by remember(item.id) { mutableStateOf(false) }; var linkError by remember(item.id) { mutableStateOf(false) }
    // Live channels return early, so none of the Douban, synopsis or rating UI is composed for
    // them. TV mode only enlarges the logo.
    if (item.isLive) { Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) { ChannelLogo(item.posterUrl, item.title, Modifier.width(if (tv) 220.dp else 120.dp).height(if (tv) 140.dp else 100.dp)); Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text(item.title, style = MaterialTheme.typography.headlineSmall); Text("直播频道", style = MaterialTheme.typography.titleMedium); Text("选择下方按钮开始观看直播") } }; return }
    // The label uses the same non-blank test as the text, so the two always agree. Example: a
    // Douban synopsis of "  " with a source synopsis "abc" shows "abc" labelled 片源.
    val synopsis = douban?.synopsis?.takeIf(String::isNotBlank) ?: details?.synopsis.orEmpty(); val summarySource = if (!douban?.synopsis.isNullOrBlank()) "豆瓣" else "片源"
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Both size pairs keep a 2:3 ratio (180×270 and 100×150), which suits the cropped
            // poster.
            MoviePoster(douban?.poster, item.posterUrl, item.title, Modifier.width(if (tv) 180.dp else 100.dp).height(if (tv) 270.dp else 150.dp), onSource = { posterSource = it })
            Text("海报 · $posterSource", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Blank parts are dropped before joining, and a null region becomes "" so it is
            // dropped too. Example: year "2020", category "", language "国语" gives "2020 · 国语".
            Text(item.title, style = MaterialTheme.typography.headlineSmall); Text(listOf(item.year, item.category, item.language, details?.region.orEmpty()).filter(String::isNotBlank).joinToString(" · "))
            details?.director?.takeIf(String::isNotBlank)?.let { Text("导演：$it", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            details?.cast?.takeIf(String::isNotBlank)?.let { Text("主演：$it", maxLines = 2, overflow = TextOverflow.Ellipsis) }
            when { loading -> Text("正在匹配豆瓣资料…", style = MaterialTheme.typography.bodySmall); douban == null -> Text("暂未取得准确匹配的豆瓣资料，显示片源信息", style = MaterialTheme.typography.bodySmall); else -> Text("豆瓣：${douban.title} ${douban.year}${douban.rating?.takeIf(String::isNotBlank)?.let { " · $it 分" }.orEmpty()}", style = MaterialTheme.typography.bodySmall) }
            // When there is no Douban match, the IMDb lookup receives an empty id.
            ImdbRatingText(item, douban?.imdbId.orEmpty())
            // The text is clipped here. The full synopsis is available in the dialog opened by the
            // button below.
            Text("剧情简介 · $summarySource", style = MaterialTheme.typography.titleSmall); Text(synopsis.ifBlank { "暂无简介" }, maxLines = if (tv) 4 else 5, overflow = TextOverflow.Ellipsis)
            // Appears only when Douban matched but had no synopsis, which explains why the heading
            // says 片源.
            if (douban != null && douban.synopsis.isNullOrBlank()) Text("豆瓣简介暂不可用", style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (synopsis.isNotBlank()) RemoteOutlinedButton({ expanded = true }) { Text("简介", style = MaterialTheme.typography.labelLarge) }
                // runCatching catches startActivity failing when no app can open the URL. A later
                // successful open clears the message again.
                douban?.let { RemoteOutlinedButton({ runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url))) }.onSuccess { linkError = false }.onFailure { linkError = true } }) { Text("豆瓣链接", style = MaterialTheme.typography.labelLarge) } }
            }
            if (linkError) Text("设备没有可打开豆瓣网页的浏览器", style = MaterialTheme.typography.bodySmall)
        }
    }
    // The synopsis is split into 160-character chunks, each one a lazy item, inside a column
    // capped at 380dp so long text scrolls. Example: 400 characters become three items of 160, 160
    // and 80.
    if (expanded) AlertDialog(onDismissRequest = { expanded = false }, confirmButton = { RemoteTextButton({ expanded = false }) { Text(stringResource(android.R.string.ok)) } }, title = { Text("剧情简介 · $summarySource") }, text = { LazyColumn(Modifier.heightIn(max = 380.dp)) { items(synopsis.chunked(160)) { Text(it) } } })
}

/**
 * Starts from repository.cached and then overwrites it with the lookup result whenever the title,
 * year or Douban id changes. A rating is shown only if it parses as a number above 0 and at most
 * 10, so "0" or non-numeric text displays "暂无评分".
 */
@Composable
fun ProgrammeRatings(item: MediaItem, repository: DoubanRepository) {var douban by remember(item.title, item.year, item.doubanId) { mutableStateOf(repository.cached(item)) }; LaunchedEffect(item.title, item.year, item.doubanId) { douban = repository.lookup(item) }; val doubanRating = douban?.rating?.takeIf { it.toDoubleOrNull()?.let { value -> value > 0 && value <= 10 } == true }; Text("豆瓣评分：${doubanRating ?: "暂无评分"}", style = MaterialTheme.typography.bodySmall); ImdbRatingText(item, douban?.imdbId.orEmpty()) }

/**
 * The repository is obtained once per composition. loading is set back to true on every item or id
 * change, and the finally block clears it whether the lookup returns, throws or is cancelled, so
 * "加载中" cannot stick.
 */
@Composable
private fun ImdbRatingText(item: MediaItem, id: String) { val context = LocalContext.current; val repository = remember { ImdbRepository.get(context) }; var rating by remember(item, id) { mutableStateOf<ImdbRating?>(null) }; var loading by remember(item, id) { mutableStateOf(true) }; LaunchedEffect(item, id) { loading = true; try { rating = repository.lookup(item, id) } finally { loading = false } }; Text(when { loading -> "IMDb：加载中…"; else -> rating?.let { "IMDb 评分：${it.rating} / 10" } ?: "IMDb：暂无评分" }, style = MaterialTheme.typography.bodySmall) }
