/*
 * Drives the app from its home screen into the live section and checks that the channel tiles
 * appear in playlist order with no region filter. It then opens one channel, looks at its source
 * list and starts it. The test passes only once the activity's player reports a live media item,
 * which playUntil reaches by stepping the paused main looper.
 */
package com.obnedor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveJobTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun liveChannelsListInPlaylistOrderAndPlayWithTheirHeaders() {
        rule.waitForText("个节目源")
        rule.onNodeWithText("直播 (", substring = true).performClick()
        rule.waitForText("离线测试台")
        val channels = listOf("CCTV-1 综合", "CCTV-5+", "CGTN", "安徽卫视", "面包台", "离线测试台")
        // Each tile is reduced to its (top, left) corner, so rows are compared first and columns
        // break ties within a row.
        val tops = channels.map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.let { box -> box.top to box.left } }
        // Sorting gives reading order, so a tile at (0, 300) must follow one at (0, 0) and come
        // before one at (120, 0).
        assertEquals(tops.sortedWith(compareBy({ it.first }, { it.second })), tops)
        rule.onNodeWithText("地区").assertDoesNotExist()

        rule.onNodeWithText("安徽卫视").performClick()
        rule.waitForText("直播频道")
        rule.onNodeWithText("片源：", substring = true).performClick()
        rule.waitForText("直播节目单")
        rule.onNodeWithText("公共直播", substring = true).assertExists()
        rule.onNodeWithText("关闭").performClick()
        // When the label is on several nodes, onLast clicks the last one in the tree.
        rule.onAllNodesWithText("观看直播").onLast().performClick()
        // The stub answers 403 without the channel's Referer; with it the live playlists load.
        rule.playUntil { rule.activity.player()?.isCurrentMediaItemLive == true }
    }
}
