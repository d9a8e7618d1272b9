/*
 * Launches the main activity and waits up to 10 s for each home label in turn: the app title, the
 * three section labels and the first user profile.
 */
package com.obnedor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsHomeScreen() {
        for (text in listOf("土澳TV", "电影 (", "剧集 (", "直播 (", "用户 1")) rule.waitForText(text, 10_000)
        rule.onNodeWithText("土澳TV").assertIsDisplayed()
    }
}
