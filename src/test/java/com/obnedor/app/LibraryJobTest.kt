/*
 * Covers favourites, history, profiles and the exit prompt in one run. The test favourites a title
 * and reopens it from the favourites dialog. It then writes a history entry for profile 2 directly
 * through ViewingLibrary and switches profile. Finally it recreates the activity and answers the
 * exit prompt both ways.
 */
package com.obnedor.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obnedor.provider.standard.ViewingLibrary
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryJobTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    // A library row opens its programme once a source is usable (each profile probes its own).
    private fun openDialogRow(text: String) = (hasText(text) and hasAnyAncestor(isDialog()) and isEnabled()).let { row ->
        rule.waitUntil(60_000) { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(row).performClick()
    }
    /**
     * Sends back through onBackPressedDispatcher, which reaches the app's registered back
     * handlers.
     */
    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun favouritesHistoryProfilesAndExit() {
        rule.waitForText("星尘旅人")
        click("历史播放"); rule.waitForText("还没有观看记录"); click("关闭")
        click("我的收藏"); rule.waitForText("还没有收藏，进入节目后可以收藏"); click("关闭")

        click("星尘旅人"); rule.waitForText("选择集数")
        click("收藏"); rule.waitForText("取消收藏"); click("返回")
        click("我的收藏"); openDialogRow("星尘旅人")
        rule.waitForText("选择集数"); rule.onNodeWithText("取消收藏").assertExists(); click("返回")

        // Profile 2 gets a history entry of its own, made from profile 1's stored favourite.
        rule.activityRule.scenario.onActivity {
            val favourite = ViewingLibrary(it, 1).entries("favorites").single()
            // 180_000 ms is three minutes, which both the history row and the resume label show as
            // 3分.
            ViewingLibrary(it, 2).record(favourite.copy(episodeId = "正片", positionMs = 180_000))
        }
        // The profile button marks the current profile with ✓ before 用户 2 is picked.
        click("用户 1"); rule.onNodeWithText("✓ 用户 1").assertExists(); click("用户 2")
        rule.waitForText("用户 2")
        click("我的收藏"); rule.waitForText("还没有收藏，进入节目后可以收藏"); click("关闭")
        click("历史播放"); openDialogRow("星尘旅人 · 正片 · 3分")
        rule.waitForText("继续观看 · 正片 · 3分"); rule.onNodeWithText("收藏").assertExists(); click("返回")

        // After recreation, profile 2 is still selected.
        rule.activityRule.scenario.recreate()
        rule.waitForText("用户 2")
        back(); rule.waitForText("退出追剧？"); click("✕ 取消")
        rule.onNodeWithText("退出追剧？").assertDoesNotExist()
        // 退出 finishes the activity, whereas 取消 only closed the prompt.
        back(); click("✕ 退出")
        rule.activityRule.scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
