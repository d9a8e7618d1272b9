/*
 * Parameters for one catalogue listing: section, filters and title query.
 */
package com.obnedor.provider.standard

data class CatalogueSpec(val key: String, val section: String, val filters: BrowseFilters, val query: String)
