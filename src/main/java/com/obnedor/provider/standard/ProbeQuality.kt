/*
 * Wrapper that returns PlaybackProbe's quality value for a source as an Int.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.PlayableSource

suspend fun probeQuality(source: PlayableSource): Int = PlaybackProbe.quality(source)
