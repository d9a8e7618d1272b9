/*
 * Draws the body of one media card as a row: an image on the left and a text column on the right.
 * The `tv` flag picks larger images, and it limits title and description lines so TV cards stay
 * compact. Live items get a square channel logo and only the title, optional description and
 * source count. Other items get a poster plus a language line and ratings.
 */
package com.obnedor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnedor.core.model.MediaItem
import com.obnedor.provider.standard.DoubanRepository
import com.obnedor.provider.standard.UnifiedProvider

/**
 * Implements a composable lambda over `ColumnScope` so it can be passed where card content is
 * expected; the layout it builds does not use that scope.
 */
internal class MediaCardContent(
    private val media: MediaItem,
    private val tv: Boolean,
    private val doubanRepository: DoubanRepository,
    private val provider: UnifiedProvider,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Logo is 100×100 dp on TV and 84×84 otherwise; the poster is 84×126 on TV and 72×108
            // otherwise, both a 2:3 width-to-height ratio.
            if (media.isLive) ChannelLogo(media.posterUrl, media.title, Modifier.width(if (tv) 100.dp else 84.dp).height(if (tv) 100.dp else 84.dp))
            else MoviePoster(null, media.posterUrl, media.title, Modifier.width(if (tv) 84.dp else 72.dp).height(if (tv) 126.dp else 108.dp))
            // Weight 1 lets the text column take whatever row width the image and 12 dp gap leave,
            // so long titles wrap or ellipsize instead of pushing the image out.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                // On TV the title stops at two lines with an ellipsis; elsewhere it wraps without
                // limit.
                Text(
                    media.title,
                    maxLines = if (tv) 2 else Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The description line is left out entirely when it is null, not shown as empty.
                media.description?.let {
                    Text(
                        it,
                        maxLines = if (tv) 1 else Int.MAX_VALUE,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Language and ratings apply only to non-live items; a blank language string shows
                // a "not labelled" placeholder instead.
                if (!media.isLive) {
                    Text(
                        "语言：${media.language.ifBlank { "未标注" }}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    ProgrammeRatings(media, doubanRepository)
                }
                // The count comes from the provider by media id each time this text is composed,
                // not from the item itself.
                Text(
                    "${provider.sourceCount(media.id)} 个节目源",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
