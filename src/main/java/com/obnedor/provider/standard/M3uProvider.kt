package com.obnedor.provider.standard

import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaDetails
import com.obnedor.core.model.MediaItem
import com.obnedor.core.model.PlayRequest
import com.obnedor.core.model.PlayableSource
import com.obnedor.core.provider.MediaProvider

/** Serves an M3U playlist as a list of live channels. */
class M3uProvider(
    override val id: String,
    override val displayName: String,
    private val playlist: String,
) : MediaProvider {

    /**
     * Filled by home(); search, details and resolve call home() first while this is still empty.
     */
    private var streams: List<StreamEntry> = emptyList()
    val healthKey get() = "m3u:$playlist"

    /** Fetches and parses the playlist without storing it; fails if it holds no streams. */
    suspend fun probe() {
        // The parsed list is discarded, so streams cached by home() are left untouched.
        check(StandardParser.m3u(SourceHttp.get(playlist, 4000, 6000), playlist).isNotEmpty())
    }

    /**
     * Candidate playback requests for active probing: a spread of the parsed channels,
     * each carrying its own request headers.
     */
    suspend fun playbackSamples(): List<List<PlayableSource>> {
        val all = StandardParser.m3u(SourceHttp.get(playlist, 4000, 6000), playlist)
        return PlaybackProbe.spread(all).map { listOf(PlayableSource(it.url, headers = it.headers)) }
    }

    override suspend fun home(): List<MediaItem> {
        val body = SourceHttp.get(playlist)
        streams = StandardParser.m3u(body, playlist)
        // Throwing leaves streams empty, so the next lookup fetches the playlist again.
        if (streams.isEmpty()) throw IllegalStateException("频道列表为空")
        return items()
    }

    private fun items() = streams.map {
        // The stream URL serves as the media id that resolve() matches against.
        MediaItem(it.url, it.title, it.group, it.logo, isLive = true, providerId = id)
    }

    override suspend fun search(query: String): List<MediaItem> {
        if (streams.isEmpty()) home()
        return items().filter { it.title.contains(query, ignoreCase = true) }
    }

    override suspend fun details(mediaId: String): MediaDetails {
        if (streams.isEmpty()) home()
        // first() throws NoSuchElementException when no channel has this id; with duplicate URLs
        // the earliest entry wins.
        val item = items().first { it.id == mediaId }
        return MediaDetails(item, episodes = listOf(Episode("live", "观看直播")))
    }

    override suspend fun resolve(request: PlayRequest): PlayableSource {
        if (streams.isEmpty()) home()
        val stream = streams.first { it.url == request.mediaId }
        return PlayableSource(stream.url, headers = stream.headers)
    }
}
