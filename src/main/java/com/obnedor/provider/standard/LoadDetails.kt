package com.obnedor.provider.standard

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withPermit

// A failing provider yields null instead of aborting the whole load.
internal suspend fun UnifiedProvider.loadDetails(variant: UnifiedProvider.Variant) =
    limit.withPermit {
        try {
            variant to variant.provider.details(variant.item.id)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }
