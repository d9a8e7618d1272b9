/*
 * Shows a media source full screen. YouTube sources go to a separate screen; all others play
 * through a player built for each source and shown in a PlayerView. Progress goes to onProgress
 * every ten seconds while playing and whenever playback starts. Once playback has started in the
 * effect, it also goes out on pause, stop and disposal. Lifecycle events pause the player in the
 * background and restart it if it was paused before the screen reached RESUMED. A listener and a
 * one-second poll pass player errors and stall checks to reportFailure, which calls onFailure at
 * most once per player with the current position.
 */
package com.obnedor.feature.player

import android.os.SystemClock
import android.util.Log
import android.util.Pair
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import com.obnedor.core.model.PlayableSource
import com.obnedor.core.player.StallDetector
import com.obnedor.core.player.ObnedorPlayer
import kotlinx.coroutines.delay

@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    source: PlayableSource,
    tvMode: Boolean = false,
    onFailure: (Long) -> Unit = {},
    statusMessage: String? = null,
    startPositionMs: Long = 0,
    onProgress: (Long) -> Unit = {},
    onClose: () -> Unit = {}
) {
    // This is an exact string match on mimeType, and the early return skips all player setup, so
    // no ObnedorPlayer is built for these sources.
    if (source.mimeType == "application/x-youtube") {
        YouTubePlayerScreen(source.url, startPositionMs, tvMode, onProgress, onClose)
        return
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val context = LocalContext.current
    // Keyed on source, so a new source builds a new player; the DisposableEffect on ownedPlayer
    // below releases the old one.
    val ownedPlayer = remember(source) { ObnedorPlayer(context) }
    // The player returned by prepare is the instance every effect below keys on and listens to.
    val player = remember(source) { ownedPlayer.prepare(source) }
    // The long-running effects call the latest onProgress through this state, so a new lambda from
    // the caller does not restart them.
    val currentOnProgress by rememberUpdatedState(onProgress)

    LaunchedEffect(player) {
        // The first report comes ten seconds after the effect starts, and only while playing;
        // positions below zero are clamped to 0.
        while (true) { delay(10_000); if (player.isPlaying) currentOnProgress(player.currentPosition.coerceAtLeast(0L)) }
    }
    DisposableEffect(player, lifecycle) {
        // The pause and dispose paths report a position only after playback has started at least
        // once within this effect run.
        var reportedProgress = false
        // The effect restarts when either the player or the lifecycle changes, so this seek runs
        // again on each restart.
        if (startPositionMs > 0) {
            player.seekTo(startPositionMs)
        }
        val playbackListener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    reportedProgress = true
                    currentOnProgress(player.currentPosition.coerceAtLeast(0L))
                }
            }
        }
        player.addListener(playbackListener)
        // The listener is not called for a player that is already playing when it is attached, so
        // that case is reported here.
        if (player.isPlaying) {
            reportedProgress = true
            currentOnProgress(player.currentPosition.coerceAtLeast(0L))
        }
        // Set when the effect starts before the screen is resumed, so ON_RESUME starts playback.
        var pausedBeforeResume = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && pausedBeforeResume) { pausedBeforeResume = false; player.play() }
            if (
                event == Lifecycle.Event.ON_PAUSE ||
                event == Lifecycle.Event.ON_STOP
            ) {
                // ON_PAUSE and ON_STOP both run this branch, so a pause followed by a stop reports
                // the position and pauses twice.
                if (reportedProgress) currentOnProgress(player.currentPosition.coerceAtLeast(0))
                player.pause()
                Log.i("ObnedorPlayback", "background pause: ${event.name} position=${player.currentPosition}")
            }
        }
        lifecycle.addObserver(observer)
        // If the effect starts after ON_PAUSE has already fired, the observer never sees it, so
        // this pauses directly, and the observer plays once the screen is resumed.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) { player.pause(); pausedBeforeResume = true }
        // Disposal saves progress, pauses and detaches the listener; releasing the player is left
        // to the effect keyed on ownedPlayer.
        onDispose {
            lifecycle.removeObserver(observer)
            if (reportedProgress) currentOnProgress(player.currentPosition.coerceAtLeast(0))
            player.pause()
            player.removeListener(playbackListener)
        }
    }

    val currentOnFailure = rememberUpdatedState(onFailure)
    val stallDetector = remember(player) { StallDetector() }
    // A one-element array works as a mutable flag shared by the listener, the poll loop and
    // reportFailure. Because it is keyed on player, each new player may report once.
    val failureReported = remember(player) { booleanArrayOf(false) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) = reportFailure(failureReported, lifecycle, player, currentOnFailure)
            override fun onPositionDiscontinuity(
                oldPos: Player.PositionInfo,
                newPos: Player.PositionInfo,
                reason: Int
            ) {
                // Seeks restart stall tracking through reset().
                if (reason == Player.DISCONTINUITY_REASON_SEEK) stallDetector.reset()
            }
        }
        player.addListener(listener)
        // Catches an error that was already set before the listener was attached.
        if (player.playerError != null) reportFailure(failureReported, lifecycle, player, currentOnFailure)
        onDispose { player.removeListener(listener) }
    }
    // Polls once a second for player errors and playback stalls until a failure is reported.
    LaunchedEffect(player, lifecycle) {
        while (!failureReported[0]) {
            delay(1_000)
            // mayPlay is true when the screen is resumed, play is requested and nothing suppresses
            // playback. Errors found by polling count only in that state.
            val mayPlay = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && player.playWhenReady && player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE
            if (mayPlay && player.playerError != null) reportFailure(failureReported, lifecycle, player, currentOnFailure)
            // The detector gets the current time, the position, the buffering and ready flags and
            // mayPlay. A true result is handled as a playback failure.
            if (stallDetector.sample(SystemClock.elapsedRealtime(), player.currentPosition, player.playbackState == Player.STATE_BUFFERING, player.playbackState == Player.STATE_READY, mayPlay)) {
                reportFailure(failureReported, lifecycle, player, currentOnFailure)
            }
        }
    }

    // Release is keyed only on ownedPlayer, so it runs when the source changes or the screen
    // leaves composition.
    DisposableEffect(ownedPlayer) { onDispose { ownedPlayer.release() } }
    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                useController = true
                setBackgroundColor(android.graphics.Color.BLACK)
                if (tvMode) {
                    isFocusable = true
                    isFocusableInTouchMode = true
                    // post defers focus and showing the controller until the view is attached.
                    post { requestFocus(); showController() }
                }
                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                setErrorMessageProvider { error -> Pair(0, "播放失败（${error.errorCodeName}），请返回选择其他线路或资源。") }
                this.player = player
            } },
            modifier = Modifier.fillMaxSize(),
            update = { it.player = player },
        )
        statusMessage?.let { BasicText(it, modifier = Modifier.align(Alignment.TopCenter).padding(24.dp).background(Color.Black.copy(.8f)).padding(16.dp), style = TextStyle(color = Color.White)) }
    }
}

/**
 * Reports only while the screen is resumed and play is requested. Otherwise the flag stays false,
 * so a later poll can try again. For example, an error during ON_PAUSE is reported on the first
 * poll after resuming. The position is read before pause() is called.
 */
private fun reportFailure(
    reported: BooleanArray,
    lifecycle: Lifecycle,
    player: Player,
    failure: State<(Long) -> Unit>,
) {
    if (
        !reported[0] &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
        player.playWhenReady
    ) {
        reported[0] = true
        val position = player.currentPosition.coerceAtLeast(0L)
        player.pause()
        Log.i("ObnedorPlayback", "automatic fallback requested position=$position")
        failure.value(position)
    }
}
