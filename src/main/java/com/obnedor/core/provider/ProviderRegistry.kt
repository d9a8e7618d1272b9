/*
 * Indexes providers by id. With duplicate ids, the last one in iteration order wins.
 */
package com.obnedor.core.provider

class ProviderRegistry(providers: Set<MediaProvider>) {
    private val byId = providers.associateBy { it.id }

    /**
     * The list is sorted again on every call.
     */
    fun all(): List<MediaProvider> = byId.values.sortedBy { it.displayName }
    fun require(id: String): MediaProvider =
        checkNotNull(byId[id]) { "Provider not registered: $id" }
}
