/*
 * Pairs the imported providers with a count of unsupported entries.
 */
package com.obnedor.provider.standard

import com.obnedor.core.provider.MediaProvider

data class ImportedProviders(val providers: List<MediaProvider>, val unsupported: Int)
