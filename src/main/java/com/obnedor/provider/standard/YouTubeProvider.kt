/*
 * Serves one YouTube channel's videos as a media provider, filtering a shared catalog down to rows
 * whose channelId matches. Videos are grouped into programmes by YouTubeCatalog.identity, which
 * serves as the media id; listing and search return one item per programme, details turns a
 * programme's videos into episodes, and resolve maps an episode back to a watch URL.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaDetails
import com.obnedor.core.model.MediaItem
import com.obnedor.core.model.PlayRequest
import com.obnedor.core.model.PlayableSource
import com.obnedor.core.provider.MediaProvider

internal class YouTubeProvider(
    override val id: String,
    override val displayName: String,
    val channelId: String
) : MediaProvider {
    val healthKey = "youtube:$channelId"

    /**
     * Each public method calls this, so the catalog is reloaded and refiltered every time; this
     * class keeps no copy.
     */
    private suspend fun videos() = YouTubeCatalog.load().filter { it.channelId == channelId }

    private fun item(video: YouTubeCatalog.Video) = MediaItem(
        YouTubeCatalog.identity(video), video.programme, "YouTube · ${video.channelName}",
        "https://i.ytimg.com/vi/${video.id}/hqdefault.jpg", providerId = id,
        language = "国语", category = video.category
    )

    /**
     * distinctBy keeps the first video of each programme, and that video supplies the item's
     * thumbnail.
     */
    override suspend fun home(): List<MediaItem> =
        videos().distinctBy { YouTubeCatalog.identity(it) }.map(::item)

    override suspend fun search(query: String): List<MediaItem> =
        videos().filter { it.programme.contains(query, true) || it.title.contains(query, true) }
            .distinctBy { YouTubeCatalog.identity(it) }.map(::item)

    override suspend fun details(mediaId: String): MediaDetails {
        val rows = videos().filter { YouTubeCatalog.identity(it) == mediaId }
        // An unknown media id throws instead of returning empty details.
        if (rows.isEmpty()) error("YouTube 节目暂不可用")
        return MediaDetails(
            item(rows.first()),
            // Episodes ordered by the first number in their label; unnumbered ones go last.
            rows.sortedBy { row -> Regex("[0-9]+").find(row.episode)?.value?.toIntOrNull() ?: Int.MAX_VALUE }
                .map { Episode(it.id, it.episode) },
            "${displayName}官方频道公开视频。当前收录频道近期的长视频，后续每日补充；部分视频包含多集或合集。原视频标题：${rows.first().title}"
        )
    }

    override suspend fun resolve(request: PlayRequest): PlayableSource {
        // Both ids must match, so an episode id paired with another programme's media id is
        // rejected.
        val video = videos().firstOrNull { it.id == request.episodeId && YouTubeCatalog.identity(it) == request.mediaId }
            ?: error("该 YouTube 视频不在官方节目目录中")
        return PlayableSource("https://www.youtube.com/watch?v=${video.id}", YouTubeCatalog.MIME)
    }
}
