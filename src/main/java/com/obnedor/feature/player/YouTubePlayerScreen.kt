/*
 * Plays a YouTube video in a WebView that loads the embed page for the watch URL's v parameter,
 * with a back button laid over it. A LaunchedEffect reports an estimated position every ten
 * seconds. A DisposableEffect reports it once more when the screen leaves or the url changes. Back
 * presses and the button both call onClose.
 */
package com.obnedor.feature.player

import android.annotation.SuppressLint
import android.net.Uri
import android.os.SystemClock
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/**
 * Plays a YouTube watch URL in YouTube's embedded web player. The page reports no position, so
 * progress is the start position plus the time shown, reported every 10 s and on leaving.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun YouTubePlayerScreen(url: String, startPositionMs: Long, tvMode: Boolean, onProgress: (Long) -> Unit, onClose: () -> Unit) {
    val videoId = Uri.parse(url).getQueryParameter("v").orEmpty()
    // Keyed on url, so recomposition keeps the start time and a new url resets it.
    val shownAt = remember(url) { SystemClock.elapsedRealtime() }
    // Lets the loop and the dispose hook call the latest onProgress without restarting when the
    // caller passes a new lambda.
    val currentOnProgress by rememberUpdatedState(onProgress)
    // Counts all elapsed time, including pauses and buffering. Starting at 60_000 and read 25 s
    // after showing, it gives 85_000.
    val position = { startPositionMs + SystemClock.elapsedRealtime() - shownAt }
    LaunchedEffect(url) { while (true) { delay(10_000); currentOnProgress(position()) } }
    DisposableEffect(url) { onDispose { currentOnProgress(position()) } }
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    if (tvMode) isFocusable = true
                    // start takes whole seconds, so 90_500 ms starts at 90.
                    loadUrl("https://www.youtube.com/embed/$videoId?autoplay=1&start=${startPositionMs / 1000}")
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).padding(16.dp)) { Text("返回") }
    }
}
