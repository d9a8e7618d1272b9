/*
 * Pairs a list of providers with an update marker string.
 */
package com.obnedor.provider.standard

import com.obnedor.core.provider.MediaProvider

data class SourceManifest(val updatedAt: String, val providers: List<MediaProvider>)
