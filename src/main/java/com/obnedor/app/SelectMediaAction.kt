/*
 * Turns one media item into a no-argument selection action that writes the selection state. It
 * marks the item as selected and as the focus return target. It also resets the source id, notice,
 * details and episode, so none of these carries over from an earlier selection.
 */
package com.obnedor.app

import androidx.compose.runtime.MutableState
import com.obnedor.core.model.Episode
import com.obnedor.core.model.MediaDetails
import com.obnedor.core.model.MediaItem

internal class SelectMediaAction(
    private val media: MediaItem,
    private val returnFocusIdState: MutableState<String?>,
    private val selectedState: MutableState<MediaItem?>,
    private val sourceIdState: MutableState<String>,
    private val playbackNoticeState: MutableState<String?>,
    private val detailsState: MutableState<MediaDetails?>,
    private val episodeState: MutableState<Episode?>,
) : () -> Unit {
    override fun invoke() {
        // The id is stored before the selection changes, so the return target is set whenever the
        // item becomes selected.
        returnFocusIdState.value = media.id
        selectedState.value = media
        // The source id is reset to an empty string rather than null because its state type is
        // non-nullable.
        sourceIdState.value = ""
        playbackNoticeState.value = null
        detailsState.value = null
        episodeState.value = null
    }
}
