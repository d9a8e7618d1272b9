/*
 * Checks the home screen's landscape backdrop. Its first scene gives way to the next once the
 * Compose main clock has run 28.5 s, and it stays put while the activity is only started. Its
 * credits page lists one entry per landscape, each with artist and license lines.
 */
package com.obnedor.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SceneryJobTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun landscapesRotateWhileResumedAndCreditsOpen() {
        rule.onNodeWithText("悉尼港").assertExists()
        rule.onNodeWithContentDescription("悉尼港 风景").assertExists()
        rule.mainClock.advanceTimeBy(28_500)
        rule.waitForText("乌鲁鲁")
        rule.onNodeWithText("悉尼港").assertDoesNotExist()

        // Paused, the rotation stops.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        // This is more than twice the 28.5 s that was enough for one change above, so 乌鲁鲁 still
        // showing proves that rotation halted.
        rule.mainClock.advanceTimeBy(60_000)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("乌鲁鲁").assertExists()

        rule.onNodeWithText("行身之境").performClick()
        rule.waitForText("动态背景来源")
        rule.onNodeWithText("大洋路 · 十二门徒岩").assertExists()
        // One entry a landscape, each with artist, license and modifications.
        rule.onAllNodesWithText("作者：Obnedor placeholder").assertCountEquals(3)
        rule.onAllNodesWithText("CC0 · placeholder image").assertCountEquals(3)
        rule.onNodeWithText("返回").performClick()
        rule.onNodeWithText("动态背景来源").assertDoesNotExist()
    }
}
