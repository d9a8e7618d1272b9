/*
 * Exercises background catalogue sync against the /_stub endpoints on localhost: "change" switches
 * the served catalogue, and "reset" restores it. Progress is read from the catalogue_sync
 * preferences, whose success and attempt stamps the test rewinds to force the next run. The test
 * favourites a programme and checks that one run adds and renames items. The favourite leaves the
 * grid only after two missed runs, yet stays listed as delisted among favourites. The finally
 * block always resets the endpoint, so later tests see the first catalogue.
 */
package com.obnedor.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncJobTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val syncState get() = rule.activity.getSharedPreferences("catalogue_sync", Context.MODE_PRIVATE)
    /**
     * The grid is the node that can scroll to an index and also has a vertical scroll range.
     */
    private val grid = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    private fun scrollTo(title: String) = rule.onNode(grid).performScrollToNode(hasText(title))

    /**
     * Returns only the status code; the body is never read, and the connection is closed once the
     * code has arrived.
     */
    private fun stub(op: String) = (URL("https://localhost/_stub/$op").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        responseCode.also { disconnect() }
    }

    // Rewinds the stored stamps as if 30 minutes had passed, then lets the 60 s loop come round.
    private fun nextSyncRun() {
        // Stamps of 1 ms lie far in the past, so sync counts as due; a success stamp above 1 then
        // shows that a new run has finished.
        syncState.edit().putLong("success", 1L).putLong("attempt", 1L).commit()
        rule.mainClock.advanceTimeBy(61_000)
        rule.waitUntil(60_000) { syncState.getLong("success", 0L) > 1L }
        rule.waitForIdle()
    }

    @Test
    fun backgroundSyncAddsRenamesAndRemovesProgrammes() {
        try {
            // The grid may not be filled yet, so scrolling is retried until the title is found.
            rule.waitUntil(60_000) { runCatching { scrollTo("无声旋律") }.isSuccess }
            rule.onNodeWithText("无声旋律").performClick()
            rule.waitForText("选择集数")
            rule.onNodeWithText("收藏").performClick()
            rule.onNodeWithText("返回").performClick()

            stub("change")
            nextSyncRun()
            scrollTo("晚安，地球")
            scrollTo("春日告白（导演剪辑版）")
            rule.onAllNodesWithText("春日告白（导演剪辑版）").assertCountEquals(1)
            // One miss is not enough to drop a programme; the second run drops it.
            scrollTo("无声旋律")
            nextSyncRun()
            // The grid stays where 无声旋律 was shown, so its card leaves the screen once dropped.
            rule.waitUntil(30_000) { rule.onAllNodesWithText("无声旋律").fetchSemanticsNodes().isEmpty() }
            // A failed scroll means the title is no longer anywhere in the grid.
            assertTrue(runCatching { scrollTo("无声旋律") }.isFailure)

            rule.onNodeWithText("我的收藏").performClick()
            rule.waitForText("无声旋律 · 已下架")
        } finally {
            stub("reset")
        }
    }
}
