/*
 * Decides from periodic samples of player state whether playback has stalled. Each sample() call
 * updates the buffering start time, the last time the position moved, and a 60 second window of
 * finished rebuffers. It returns true after a long first buffer, a long rebuffer, repeated
 * rebuffers or a frozen position while ready.
 */
package com.obnedor.core.player

class StallDetector {
    /**
     * Finished rebuffers as (end time, duration) pairs, oldest first.
     */
    private val stalls = ArrayDeque<Pair<Long, Long>>()
    private var bufferingSince: Long? = null
    private var progressSince: Long? = null
    private var lastPosition: Long = 0L
    private var hasPlayed: Boolean = false

    fun reset() {
        bufferingSince = null
        progressSince = null
        hasPlayed = false
        stalls.clear()
    }

    fun sample(
        now: Long,
        position: Long,
        buffering: Boolean,
        ready: Boolean,
        eligible: Boolean,
    ): Boolean {
        // A sample that is ineligible or neither buffering nor ready clears all state, so the next
        // buffering again gets the 25 s initial limit.
        if (!eligible || (!buffering && !ready)) {
            reset()
            return false
        }
        while (stalls.isNotEmpty() && now - stalls.first().first > STALL_WINDOW_MS) stalls.removeFirst()

        if (buffering) {
            if (bufferingSince == null) bufferingSince = now
            val started = bufferingSince ?: now
            // For example, buffering since 1000 after playback has started, at now 13000 gives
            // 12000 >= 12000, so it returns true.
            if (now - started >= if (hasPlayed) REBUFFER_TIMEOUT_MS else INITIAL_BUFFER_TIMEOUT_MS) {
                return true
            }
            val active = hasPlayed && now - started >= MIN_STALL_MS
            // For example, two stalls of 5 s and 6 s in the window plus 4 s of current buffering
            // total 15 s, so it returns true.
            if (active && stalls.size >= MAX_STALLS &&
                stalls.sumOf { it.second } + now - started >= TOTAL_STALL_MS
            ) {
                return true
            }
        } else {
            bufferingSince?.let { started ->
                progressSince = now
                if (hasPlayed && now - started >= MIN_STALL_MS) {
                    stalls.addLast(now to now - started)
                }
            }
            bufferingSince = null
            hasPlayed = true
            if (progressSince == null || position != lastPosition) progressSince = now
            lastPosition = position
            // A position unchanged for 15 s while ready returns true.
            if (now - (progressSince ?: now) >= FROZEN_TIMEOUT_MS) return true
        }
        return false
    }

    private companion object {
        const val INITIAL_BUFFER_TIMEOUT_MS = 25_000L
        const val REBUFFER_TIMEOUT_MS = 12_000L
        const val FROZEN_TIMEOUT_MS = 15_000L
        const val STALL_WINDOW_MS = 60_000L
        const val MIN_STALL_MS = 2_000L
        const val TOTAL_STALL_MS = 15_000L
        const val MAX_STALLS = 2
    }
}
