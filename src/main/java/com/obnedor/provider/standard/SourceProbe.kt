/*
 * Judges whether a media provider is healthy. check requires a non-empty home feed for one
 * provider kind. For the others it fetches groups of playback samples, counts a group as playable
 * when any of its sources verifies, and passes those results to PlaybackProbe.accepts. Every
 * network step runs through retry, which gives a transient failure one more try.
 */
package com.obnedor.provider.standard

import android.util.Log

import com.obnedor.core.model.PlayableSource
import com.obnedor.core.provider.MediaProvider

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import org.json.JSONObject

object SourceProbe {
    fun key(provider: MediaProvider): String = when (provider) {
        is JsonVodProvider -> provider.healthKey
        is M3uProvider -> provider.healthKey
        is YouTubeProvider -> provider.healthKey
        else -> provider.id
    }

    fun validateVod(text: String) {
        val json = JSONObject(text)
        json.optJSONArray("list") ?: error("不是可用的影片接口")
        if (json.has("code") && json.optInt("code", 1) != 1) error("影片接口返回失败")
    }

    /**
     * Makes at most two attempts and pauses 300 ms only after the first failure; cancellation is
     * rethrown so that a cancelled coroutine stops instead of counting as a failed check.
     */
    suspend fun retry(check: suspend () -> Unit): Boolean = (0 until 2).any { attempt ->
        try {
            check()
            return@any true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (attempt == 0) delay(300)
        }
        false
    }

    suspend fun check(provider: MediaProvider): Boolean {
        if (provider is YouTubeProvider) {
            return retry {
                provider.home().isEmpty() && error("Check failed.")
            }
        }
        var samples = emptyList<List<PlayableSource>>()
        val complete = retry {
            samples = when (provider) {
                is JsonVodProvider -> provider.playbackSamples()
                is M3uProvider -> provider.playbackSamples()
                else -> emptyList()
            }
        }
        // A failed fetch, or a fetch that returns no sample groups, counts as unhealthy without
        // probing any source.
        if (!complete || samples.isEmpty()) return false
        val results = samples.map { sources -> sources.any { source -> retry { PlaybackProbe.verify(source) } } }
        Log.i("ObnedorSourceHealth", "${provider.id}: playable=${results.count { it }}/${results.size}")
        return PlaybackProbe.accepts(results)
    }
}
