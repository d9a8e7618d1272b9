/*
 * Gives callers the YouTubeCatalog.providers() list to fall back on when no cached manifest
 * parses.
 */
package com.obnedor.provider.standard

import com.obnedor.core.provider.MediaProvider

/**
 * The sources shown before any manifest has been fetched: the built-in YouTube channels.
 */
object StandardSources {
    fun initial(): List<MediaProvider> = YouTubeCatalog.providers()
}
