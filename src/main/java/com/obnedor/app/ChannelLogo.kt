/*
 * Draws a channel logo in a rounded, padded light-grey box. With a non-blank URL it loads the
 * image asynchronously and shows a loading label until the load succeeds. With a blank URL or a
 * failed load, it shows a text badge built from the title instead.
 */
package com.obnedor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

@Composable
fun ChannelLogo(
    url: String?,
    title: String,
    modifier: Modifier = Modifier,
) {
    // Keying both flags on url resets them when the URL changes, so a failure on an earlier URL
    // does not hide a new logo.
    var loaded by remember(url) { mutableStateOf(false) }
    var failed by remember(url) { mutableStateOf(false) }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF5F6F8))
            .padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Only onError sets failed, and then this branch is dropped for the current URL.
        if (!url.isNullOrBlank() && !failed) {
            if (!loaded) Text("台标加载中", color = Color(0xFF546E7A), style = MaterialTheme.typography.labelSmall)
            AsyncImage(
                model = url,
                contentDescription = "$title 频道台标",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                onSuccess = { loaded = true },
                onError = { failed = true },
            )
        } else {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // The title is cut at the first '(' and then at the first '['. For example,
                // "CCTV-1 (HD)" becomes "CCTV-1 " and is trimmed to "CCTV-1".
                Text(title.substringBefore('(').substringBefore('[').trim(), color = Color(0xFF263238), style = MaterialTheme.typography.labelMedium)
                Text("直播", color = Color(0xFF546E7A), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
