package com.obnedor.provider.standard

import com.obnedor.core.model.PlayableSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Resolves all candidate routes in parallel and keeps only those that
 * produced a playable source.
 */
internal suspend fun CoroutineScope.resolveAvailableResolved(
    candidates: List<UnifiedProvider.Route>,
    provider: UnifiedProvider,
    excludedUrls: Set<String>,
): List<Triple<UnifiedProvider.Route, PlayableSource, Int>> = candidates.map { route ->
    async { ResolveRouteAttempt(provider, excludedUrls)(route) }
}.awaitAll().filterNotNull()
