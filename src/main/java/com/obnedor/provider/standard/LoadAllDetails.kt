/*
 * Fetches details for all variants concurrently and returns the variant-detail pairs that loaded
 * successfully.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.MediaDetails

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun UnifiedProvider.loadAllDetails(
    variants: List<UnifiedProvider.Variant>,
): List<Pair<UnifiedProvider.Variant, MediaDetails>> = coroutineScope {
    // Failed loads return null and are dropped here, and awaitAll keeps the input order.
    variants.map { async { loadDetails(it) } }.awaitAll().filterNotNull()
}
