/*
 * Drives the details page against the stub sources. openFromSearch searches from home and opens
 * the single matching card. The test then checks merged sources, ratings, the synopsis dialog, the
 * Douban link, the source menu and the favourite button.
 */
package com.obnedor.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Searches the 电影 section through the 搜索 dialog and opens the result card of the title.
internal fun ComposeTestRule.openFromSearch(title: String, beforeOpening: () -> Unit = {}) {
    // Waits until home shows its source count before typing a query.
    waitForText("个节目源")
    onNodeWithText("输入片名…").performClick()
    onNode(hasSetTextAction()).performTextInput(title)
    onNode(hasSetTextAction()).performImeAction()
    // A result card shows both the title and a source count, which sets it apart from other nodes
    // showing the title.
    val card = hasText(title) and hasText("个节目源", substring = true)
    // Exactly one card must match, since onNode below needs a single node.
    waitUntil(60_000) { onAllNodes(card).fetchSemanticsNodes().size == 1 }
    // Runs while the card is still on screen, so the caller can check it before it opens.
    beforeOpening()
    onNode(card).performClick()
}

@RunWith(RobolectricTestRunner::class)
class DetailsJobTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun detailsMergeSourcesAndShowDoubanAndImdb() {
        rule.openFromSearch("长河落日") {
            rule.waitForText("2 个节目源")
            rule.waitForText("豆瓣评分：8.4")
            rule.waitForText("IMDb 评分：7.6 / 10")
        }
        rule.waitForText("豆瓣：长河落日 2023 · 8.4 分")
        rule.waitForText("正片")
        rule.waitForText("IMDb 评分：7.6 / 10")
        // Both sources carry the film; their episodes merge into one button.
        assertEquals(1, rule.onAllNodesWithText("正片").fetchSemanticsNodes().size)

        rule.onNodeWithText("简介").performClick()
        // Once the dialog is open, the synopsis appears in two nodes.
        rule.waitUntil { rule.onAllNodesWithText("黄河边的一家三代人守着渡口。").fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("豆瓣链接").performClick()
        // Robolectric records the started activity instead of launching it, so its data can be
        // compared.
        assertEquals("https://movie.douban.com/subject/30100001/", shadowOf(rule.activity).nextStartedActivity.dataString)

        // Picks 甲站影视 from the source menu; the label and episodes must then follow that source.
        rule.onNodeWithText("片源：", substring = true).performClick()
        rule.onNodeWithText("自动最优源").assertExists()
        rule.onNodeWithText("乙站影视", substring = true).assertExists()
        rule.onNodeWithText("甲站影视", substring = true).performClick()
        rule.waitForText("片源：vod-a · 长河落日")
        rule.waitForText("正片")

        rule.onNodeWithText("收藏").performClick()
        rule.waitForText("取消收藏")
        rule.onNodeWithText("返回").performClick()
        rule.waitForText("历史播放")
    }
}
