/*
 * Walks the home screen through sections, search, sort and reset against the stub sources. The
 * helpers find the scrollable grid outside any dialog and scroll it to a card. A failed scroll
 * becomes false, so waitUntil keeps polling. shownAfterAllPages scrolls to the footer that appears
 * after the last page loads, so false means the title is on no page at all, not merely unloaded.
 */
package com.obnedor.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.obnedor.provider.standard.SourceHealth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeJobTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Keeps dialog controls apart from grid nodes with the same text.
     */
    private val inDialog = hasAnyAncestor(isDialog())
    /**
     * The home grid is the one node outside dialogs that can scroll to an index and has a vertical
     * scroll range.
     */
    private fun grid() = rule.onNode(
        hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and !inDialog,
    )
    private fun scrollTo(text: String) = runCatching { grid().performScrollToNode(hasText(text)) }.isSuccess
    private fun waitForCard(title: String) = rule.waitUntil(60_000) { scrollTo(title) }
    /**
     * Passes only when the grid's first child shows the title, which checks both order and that
     * the grid is at its top.
     */
    private fun waitForFirstCard(title: String) =
        rule.waitUntil(60_000) { runCatching { grid().onChildAt(0).assertTextContains(title) }.isSuccess }
    // Scrolling to the footer that shows once the last page is in loads every page on the way.
    private fun shownAfterAllPages(title: String): Boolean { waitForCard("已显示全部匹配节目"); return scrollTo(title) }

    @Test
    fun homeBrowsesSectionsEditionsSortAndSearch() {
        // Sources are probed and the newest title opens the grid, which stays at its top.
        waitForFirstCard("追光少年")
        waitForCard("长河落日")
        // The merged card counts both sources that carry this title.
        rule.onNode(hasText("长河落日") and hasText("2 个节目源")).assertExists()
        // The broken source failed its probe and was recorded as such; the working ones passed.
        val health = SourceHealth(rule.activity, 1)
        // Health results are cached per source key in profile 1's store.
        assertEquals(false, health.cached("vod:https://vod-c.example/api.php/provide/vod/"))
        assertEquals(true, health.cached("vod:https://vod-a.example/api.php/provide/vod/"))
        // 深海回声 is on no page of the default view until 预告片 is switched on below.
        assertFalse(shownAfterAllPages("深海回声"))
        rule.waitForText("直播 (6)") // the other sections were warmed into the cache
        rule.onNodeWithText("预告片").performClick()
        waitForCard("深海回声")

        // Applying 片源热度 in the sort dialog makes 星尘旅人 the first card.
        rule.onNodeWithText("排序").performClick()
        rule.onNode(hasText("片源热度") and inDialog).performClick()
        rule.onNode(hasText("应用") and inDialog).performClick()
        grid().performScrollToIndex(0)
        waitForFirstCard("星尘旅人")

        rule.onNodeWithText("剧集 (", substring = true).performClick()
        waitForCard("山海情长")
        rule.onNodeWithText("输入片名…").performClick()
        rule.onNode(hasSetTextAction() and inDialog).performTextInput("山海")
        rule.onNode(hasText("搜索") and hasClickAction() and inDialog).performClick()
        waitForCard("山海情长")
        // The 山海 query keeps 山海情长 and leaves 初雪之后 off every page.
        assertFalse(shownAfterAllPages("初雪之后"))

        // The query belongs to 剧集: 电影 shows none, and back on 剧集 the dialog reopens with it.
        rule.onNodeWithText("电影 (", substring = true).performClick()
        rule.onNodeWithText("输入片名…").assertExists()
        rule.onNodeWithText("剧集 (", substring = true).performClick()
        // Clicking the node that shows the kept query reopens the dialog with 山海 filled in.
        rule.onNodeWithText("山海").performClick()
        rule.onNode(hasSetTextAction() and inDialog).assertTextContains("山海")
        rule.onNode(hasText("关闭") and inDialog).performClick()
        assertFalse(shownAfterAllPages("初雪之后"))

        // 重置 goes back to 电影 with default filters and forgets every section's query.
        rule.onNodeWithText("重置").performClick()
        // After 重置, the 预告片 switch is off and the note shows release order, newest first.
        rule.onNode(hasText("预告片") and isOff()).assertExists()
        rule.onNodeWithText("已加载节目按发行时间从新到旧", substring = true).assertExists()
        rule.onNodeWithText("剧集 (", substring = true).performClick()
        rule.onNodeWithText("输入片名…").assertExists()
    }
}
