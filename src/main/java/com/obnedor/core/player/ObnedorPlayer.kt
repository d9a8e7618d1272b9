/*
 * Builds and owns one ExoPlayer at a time for a resolved source, sending the source's headers with
 * each HTTP request made through its data source factory and attaching the source's subtitle
 * tracks. Callers must call prepare() before player(), which throws until a player exists.
 * prepare() releases any earlier player before building a new one, and release() should be called
 * when playback ends.
 */
package com.obnedor.core.player

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.obnedor.core.model.PlayableSource
import com.obnedor.core.model.SubtitleTrack

class ObnedorPlayer(context: Context) {
    private val appContext = context.applicationContext
    private var exoPlayer: ExoPlayer? = null

    fun player(): Player = requireNotNull(exoPlayer) { "Call prepare() first" }

    fun prepare(source: PlayableSource): Player {
        // Releasing first keeps at most one ExoPlayer alive, so a Player returned by an earlier
        // prepare() is unusable after this call.
        release()
        // Cross-protocol redirects let an http URL redirect to https and back, which the default
        // factory refuses.
        val dataSource = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(source.headers)
        return ExoPlayer.Builder(appContext)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
            .build().also { instance ->
                instance.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // playbackState is one of the Player.STATE_ constants, logged with the
                        // current position in milliseconds.
                        Log.i("ObnedorPlayback", "state=$playbackState position=${instance.currentPosition}")
                    }
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        Log.i("ObnedorPlayback", "playing=$isPlaying position=${instance.currentPosition}")
                    }
                })
                instance.setMediaItem(MediaItem.Builder().apply {
                    setUri(source.url)
                    // With no mime type set, ExoPlayer infers the format from the URI.
                    source.mimeType?.let { setMimeType(it) }
                    if (source.subtitles.isNotEmpty()) {
                        setSubtitleConfigurations(source.subtitles.map(::subtitle))
                    }
                }.build())
                instance.prepare()
                // Playback starts on its own as soon as enough media is buffered.
                instance.playWhenReady = true
                // The field is assigned only after setup succeeds, so if building throws, player()
                // keeps failing.
                exoPlayer = instance
            }
    }

    fun release() {
        // With no player, this only leaves the field null.
        exoPlayer?.release()
        exoPlayer = null
    }

    private fun subtitle(track: SubtitleTrack) =
        MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.url))
            .setMimeType(track.mimeType ?: MimeTypes.TEXT_VTT)
            .setLanguage(track.language)
            .setLabel(track.label)
            .build()
}
