/*
 * Searches a candidate provider by an existing variant's title and adds the results whose
 * ProgrammeIdentity key equals mediaId.
 */
package com.obnedor.provider.standard

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withPermit

internal suspend fun UnifiedProvider.searchAndAdd(
    candidate: JsonVodProvider,
    existing: UnifiedProvider.Variant,
    mediaId: String,
) {
    limit.withPermit {
        // Failures other than cancellation are swallowed, so a failing candidate adds nothing.
        try {
            candidate.search(existing.item.title)
                .filter { ProgrammeIdentity.key(it) == mediaId }
                .forEach { add(candidate, it) }
        } catch (e: CancellationException) { throw e } catch (_: Exception) {}
    }
}
