/*
 * Tests when the sources are due for refresh, given the time of the last success, the time of the
 * last attempt and the current time.
 */
package com.obnedor.provider.standard

import com.obnedor.provider.standard.SourceRefreshPolicy.INTERVAL
import com.obnedor.provider.standard.SourceRefreshPolicy.RETRY_INTERVAL
import org.junit.Assert.assertEquals
import org.junit.Test

class SourceRefreshPolicyTest {
    @Test
    fun dueOnlyWhenBothIntervalsHavePassedOrClocksAreOff() {
        // With now at 100 intervals, every shifted time in the cases stays above the 0 that stands
        // for never fetched.
        val now = 100 * INTERVAL
        val cases = listOf(
            Triple(0L, 0L, true), // never fetched
            Triple(now - INTERVAL, now - RETRY_INTERVAL, true), // both exactly elapsed
            Triple(now - INTERVAL + 1, 0L, false), // success too recent
            Triple(now - 2 * INTERVAL, now - RETRY_INTERVAL + 1, false), // failed attempt too recent
            Triple(now + 1, now + 1, true), // timestamps from a clock set back
        )
        cases.forEach { (success, attempt, due) -> assertEquals("$success/$attempt", due, SourceRefreshPolicy.due(success, attempt, now)) }
    }
}
