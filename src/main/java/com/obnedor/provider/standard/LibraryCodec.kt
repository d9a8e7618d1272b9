/*
 * Converts library entries, each a media item plus playback state, to and from a JSON array
 * string. encode writes each media item through media(MediaItem), and decode reads it back through
 * media(JSONObject). Malformed rows are dropped on decode instead of failing the whole list.
 * upsert keeps the list unique by media id, newest first, and caps it.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaItem
import org.json.JSONArray
import org.json.JSONObject

object LibraryCodec {
    fun encode(values: List<LibraryEntry>): String = JSONArray(values.map { entry ->
        JSONObject().put("media", media(entry.media)).put("origins", entry.origins)
            .put("episodeId", entry.episodeId).put("positionMs", entry.positionMs).put("savedAt", entry.savedAt).put("unavailable", entry.unavailable)
    }).toString()

    /**
     * Text that is not a JSON array gives an empty list, and a bad row only drops itself. For a
     * repeated media id, the first row wins.
     */
    fun decode(text: String): List<LibraryEntry> = runCatching {
        val array = JSONArray(text)
        (0 until array.length()).mapNotNull { index ->
            runCatching {
                val row = array.getJSONObject(index)
                // A missing origins field becomes the string "[]", and a negative positionMs is
                // clamped to 0.
                LibraryEntry(media(row.getJSONObject("media")), row.optString("origins", "[]"), row.optString("episodeId"),
                    row.optLong("positionMs").coerceAtLeast(0L), row.optLong("savedAt"), row.optBoolean("unavailable"))
            }.getOrNull()
        }.distinctBy { it.media.id }
    }.getOrElse { emptyList() }

    /**
     * With 500 entries, adding a new id drops the last one, while re-adding an existing id just
     * moves it to the front.
     */
    fun upsert(values: List<LibraryEntry>, entry: LibraryEntry): List<LibraryEntry> =
        (listOf(entry) + values.filterNot { it.media.id == entry.media.id }).take(500)

    /**
     * Absent description and URLs are written as JSON null, so media(JSONObject) can restore them
     * as null through isNull.
     */
    fun media(item: MediaItem): JSONObject = JSONObject().put("id", item.id).put("title", item.title)
        .put("providerId", item.providerId).put("description", item.description ?: JSONObject.NULL)
        .put("posterUrl", item.posterUrl ?: JSONObject.NULL).put("language", item.language)
        .put("category", item.category).put("year", item.year).put("doubanId", item.doubanId)
        .put("isLive", item.isLive).put("backdropUrl", item.backdropUrl ?: JSONObject.NULL)
        .put("rating", item.rating).put("popularity", item.popularity).put("region", item.region)
        .put("genres", item.genres).put("releaseDate", item.releaseDate)

    /**
     * Only id and title are required, and getString throws without them. The other fields fall
     * back to 0.0, 0, false or an empty string.
     */
    fun media(json: JSONObject): MediaItem = MediaItem(
        id = json.getString("id"), title = json.getString("title"),
        description = if (json.isNull("description")) null else json.optString("description"),
        posterUrl = if (json.isNull("posterUrl")) null else json.optString("posterUrl"),
        backdropUrl = if (json.isNull("backdropUrl")) null else json.optString("backdropUrl"),
        rating = json.optDouble("rating", 0.0),
        popularity = json.optLong("popularity"),
        providerId = json.optString("providerId"), language = json.optString("language"),
        category = json.optString("category"), year = json.optString("year"),
        doubanId = json.optString("doubanId"), isLive = json.optBoolean("isLive"),
        region = json.optString("region"), genres = json.optString("genres"),
        releaseDate = json.optString("releaseDate"),
    )
}
