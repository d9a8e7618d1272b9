/*
 * Drives StallDetector with timed samples and records when it reports playback as stuck. The cases
 * cover a first load that runs too long, a rebuffer after playback began, a position frozen while
 * ready, and several short stalls that add up.
 */
package com.obnedor.core.player

import org.junit.Assert.assertEquals
import org.junit.Test

class StallDetectorTest {
    // Feeds samples "time:position:state" and returns the times at which playback counted as stuck.
    private fun trips(vararg samples: String): List<Long> {
        val detector = StallDetector()
        return samples.map { it.split(':') }.filter { (now, position, state) ->
            detector.sample(now.toLong(), position.toLong(), state == "buffering", state == "ready", state != "paused")
        }.map { it[0].toLong() }
    }

    @Test fun stallDetectorTripsOnLongLoadsRebuffersFrozenPositionAndRepeatedStalls() {
        // The first load gets 25 s; a pause in between starts the count again.
        assertEquals(listOf(45_000L), trips("0:0:buffering", "19000:0:paused", "20000:0:buffering", "44999:0:buffering", "45000:0:buffering"))
        // After playback began, a rebuffer gets 12 s.
        assertEquals(listOf(13_000L), trips("0:0:ready", "1000:0:buffering", "12999:0:buffering", "13000:0:buffering"))
        // A position frozen for 15 s while ready.
        assertEquals(listOf(16_000L), trips("0:0:ready", "1000:500:ready", "15999:500:ready", "16000:500:ready"))
        // Two stalls of 6 s and 5 s, then a third one trips once all three reach 15 s.
        assertEquals(listOf(18_000L), trips("0:0:ready", "1000:0:buffering", "7000:100:ready", "8000:100:buffering",
            "13000:200:ready", "14000:200:buffering", "17999:200:buffering", "18000:200:buffering"))
    }
}
