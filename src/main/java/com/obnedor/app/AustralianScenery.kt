/*
 * Draws a full-screen backdrop that, when enabled, crossfades through three bundled landscape
 * photos every 28 seconds, dims them with a gradient, and lays the caller's content over it in a
 * transparent surface. The state `current` is shared by the rotation timer, the crossfade and the
 * footer caption. `creditsOpen` is set by the footer button and cleared by either way of leaving
 * the credits dialog, whose entries are read from a JSON asset. When disabled, only a black
 * background and the content are drawn.
 */
package com.obnedor.app

import android.graphics.BitmapFactory
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import org.json.JSONArray

/**
 * List order is the rotation order, and index 0 shows first. Each `asset` is resolved under
 * `landscapes/` in the app assets. The rotation takes `% landscapes.size`, so this list must stay
 * non-empty.
 */
private val landscapes = listOf(
    Landscape("sydney.jpg", "悉尼港"),
    Landscape("uluru.jpg", "乌鲁鲁"),
    Landscape("apostles.jpg", "大洋路 · 十二门徒岩"),
)

/**
 * A dark Material scheme. Several surface colors have an alpha byte below FF in their ARGB value,
 * so areas filled with them let whatever lies beneath partly show through.
 */
val TuaoColors = darkColorScheme(
    primary = Color(0xFFA6E8DD),
    onPrimary = Color(0xFF062C30),
    secondary = Color(0xFFB6D8E5),
    background = Color(0xFF0C1B22),
    surface = Color(0xDD14232B),
    onSurface = Color(0xFFF4F8F9),
    surfaceVariant = Color(0xA621333E),
    onSurfaceVariant = Color(0xFFE0EAED),
    outline = Color(0xA6BCD3DC),
    surfaceContainer = Color(0xC91A2A34),
    surfaceContainerHigh = Color(0xED1A2A34),
    surfaceContainerHighest = Color(0xB31A2A34)
)

@Composable
fun ScenicSurface(enabled: Boolean, content: @Composable () -> Unit) {
    // Kept with `remember`, so the index survives recomposition but starts again at 0 when the
    // composable leaves composition.
    var current by remember { mutableIntStateOf(0) }
    var creditsOpen by remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current

    // Rotate through the landscapes only while the screen is resumed.
    LaunchedEffect(enabled, lifecycle) {
        // `repeatOnLifecycle` cancels the loop when the screen drops below RESUMED and starts it
        // again on resume. Each restart waits a full 28 s before advancing, while `current` keeps
        // its value. The effect also restarts when `enabled` or `lifecycle` changes.
        if (enabled) lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                delay(28_000)
                // With three entries the index goes 0 to 1 at 28 s, 1 to 2 at 56 s, and wraps back
                // to 0 at 84 s.
                current = (current + 1) % landscapes.size
            }
        }
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black)) {
        if (enabled) {
            // During the 1800 ms tween, both the old and the new index are composed. Each one
            // decodes its own bitmap, and `use` closes the asset stream after decoding.
            Crossfade(targetState = current, animationSpec = tween(1800), label = "澳洲风景轮换") { index ->
                Image(
                    modifier = Modifier.fillMaxSize(),
                    bitmap = LocalContext.current.assets.open("landscapes/${landscapes[index].asset}")
                        .use { BitmapFactory.decodeStream(it).asImageBitmap() },
                    contentDescription = "${landscapes[index].name} 风景",
                    contentScale = ContentScale.Crop
                )
            }
            // Drawn after the Crossfade, so the gradient sits on top of the photo.
            Box(modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0x88202A36),
                            Color(0x50102129),
                            Color(0x99102129)
                        )
                    )
                ))
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // `weight(1f)` gives the content all the height the footer row leaves. When disabled,
            // there is no row, so the content fills the screen.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Transparent,
                    contentColor = MaterialTheme.colorScheme.onSurface
                ) { content() }
            }
            if (enabled) Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The caption switches as soon as `current` changes, while the image is still
                // mid-crossfade.
                Text(
                    landscapes[current].name,
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFFE0EAED)
                )
                RemoteTextButton(onClick = { creditsOpen = true }) { Text("行身之境") }
            }
        }
    }

    if (creditsOpen) {
        // The `remember` lives inside `if (creditsOpen)`, so the parsed list is dropped when the
        // dialog closes. The file is read and parsed again on the main thread each time the dialog
        // opens.
        val credits = remember {
            val json = context.assets.open("landscapes/credits.json")
                .bufferedReader(Charsets.UTF_8)
                .use { JSONArray(it.readText()) }
            List(json.length()) { json.getJSONObject(it) }
        }
        // Dismissing from outside the dialog and pressing the confirm button both clear
        // `creditsOpen`, which removes the dialog.
        AlertDialog(
            onDismissRequest = { creditsOpen = false },
            title = { RemoteText("动态背景来源") },
            text = {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Every JSON object must carry the keys `title`, `artist`, `license` and
                    // `modifications`, because `getString` throws when a key is absent. An empty
                    // array leaves only the closing note below.
                    items(credits) { credit ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            RemoteText(credit.getString("title"), style = MaterialTheme.typography.titleSmall)
                            RemoteText(
                                "作者：${credit.getString("artist")}",
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                "${credit.getString("license")} · ${credit.getString("modifications")}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // Added once, after all the credit entries, so the divider and the note always
                    // close the list.
                    item {
                        HorizontalDivider()
                        RemoteText(
                            "除日间背景提高可读性的预渲染渐变遮罩外，图片未作其他修改。",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            },
            confirmButton = { RemoteTextButton(onClick = { creditsOpen = false }) { Text("返回") } }
        )
    }
}
