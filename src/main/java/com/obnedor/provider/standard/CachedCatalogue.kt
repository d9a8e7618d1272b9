/*
 * Pairs library entries with a page count, defaulting to none and one.
 */
package com.obnedor.provider.standard

data class CachedCatalogue(val entries: List<LibraryEntry> = emptyList(), val pages: Int = 1)
