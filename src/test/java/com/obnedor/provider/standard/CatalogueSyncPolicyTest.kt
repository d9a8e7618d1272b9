/*
 * Checks CatalogueSyncPolicy. due decides from the last success and last attempt stamps whether a
 * sync should run. validatedMissing accepts ids a source did not return only when a control id
 * proves that the lookup worked.
 */
package com.obnedor.provider.standard

import com.obnedor.provider.standard.CatalogueSyncPolicy.INTERVAL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogueSyncPolicyTest {
    @Test
    fun dueThirtyMinutesAfterSuccessAndFifteenAfterAttempt() {
        // With now at 100 intervals, a success one interval back is due once the last attempt is
        // half an interval old, but not a millisecond later.
        val now = 100 * INTERVAL
        assertTrue(CatalogueSyncPolicy.due(0, 0, now))
        assertFalse(CatalogueSyncPolicy.due(now - INTERVAL + 1, 0, now))
        assertTrue(CatalogueSyncPolicy.due(now - INTERVAL, now - INTERVAL / 2, now))
        assertFalse(CatalogueSyncPolicy.due(now - INTERVAL, now - INTERVAL / 2 + 1, now))
        // Stamps from the future (the clock went back) do not block syncing.
        assertTrue(CatalogueSyncPolicy.due(now + 1, now + 1, now))
    }

    @Test
    fun missingIdsAreTrustedOnlyFromAReliableLookup() {
        // Ids 1 and 2 were asked for with control id 9; 1 and 9 came back, so only 2 counts as
        // missing.
        assertEquals(setOf("2"), CatalogueSyncPolicy.validatedMissing(setOf("1", "2"), setOf("1", "9"), "9"))
        // The control id did not come back: the source ignored ids.
        assertThrows(IllegalStateException::class.java) { CatalogueSyncPolicy.validatedMissing(setOf("1", "2"), setOf("1"), "9") }
        // An id nobody asked for came back: the source ignored the filter.
        assertThrows(IllegalStateException::class.java) { CatalogueSyncPolicy.validatedMissing(setOf("1"), setOf("1", "5", "9"), "9") }
    }
}
