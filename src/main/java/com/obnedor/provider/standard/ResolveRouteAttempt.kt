/*
 * Resolves one playback route into a playable source plus a quality score, or null when the route
 * is dropped. Every attempt holds a permit from the provider's shared limit, which throttles
 * concurrent resolutions.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.PlayRequest
import com.obnedor.core.model.PlayableSource
import com.obnedor.provider.standard.UnifiedProvider.Route
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.withPermit

internal class ResolveRouteAttempt(private val provider: UnifiedProvider, private val excluded: Set<String>) {
    suspend operator fun invoke(route: Route): Triple<Route, PlayableSource, Int>? =
        provider.limit.withPermit {
            try {
                val resolved = route.variant.provider.resolve(
                    PlayRequest(
                        route.variant.item.id,
                        route.episode.id,
                    ),
                )
                // A resolved URL listed in excluded drops the route before any probing.
                if (resolved.url in excluded) return@withPermit null
                // YouTube streams skip the probe and score 0, so they always use the text
                // fallback.
                val score = if (resolved.mimeType == YouTubeCatalog.MIME) 0 else provider.qualityProbe(resolved)
                // A score of zero or less falls back to ProgrammeIdentity.quality on the item's
                // title and description.
                Triple(
                    route,
                    resolved,
                    if (score > 0) score else ProgrammeIdentity.quality("${route.variant.item.title} ${route.variant.item.description}"),
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not swallowed as a skipped route.
                throw e
            } catch (e: Exception) {
                // A route that cannot be resolved or probed is skipped.
                null
            }
        }
}
