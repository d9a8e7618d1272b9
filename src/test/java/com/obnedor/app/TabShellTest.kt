/*
 * Hosts SourceApp on a plain ComponentActivity instead of MainActivity and walks the tab shell:
 * search, library and history tabs, profile switching in settings, and the settings overview with
 * its source, player, tools and about pages. The profile number lives in the test's composition
 * and comes back through SourceApp's callback, so a switch recomposes the shell. The source check
 * on the tools page is verified twice: once through the count on screen, and once through the
 * per-profile health cache read back from the application.
 */
package com.obnedor.app

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import com.obnedor.provider.standard.AppConfig
import com.obnedor.provider.standard.SourceHealth
import com.obnedor.provider.standard.SourceProbe
import com.obnedor.provider.standard.SourceSubscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabShellTest {
    /**
     * This is not a rule by itself; it runs inside the chain below, after the activity has been
     * registered.
     */
    private val rule = createComposeRule()
    // The build has no ui-test-manifest, so the rule's host activity is registered first.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Robolectric's package manager must know the host activity before the compose rule
        // launches it, and the outer rule runs first to ensure this.
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(rule)

    /**
     * Matching both text and a click action picks the clickable element instead of plain text with
     * the same words.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Focus alone selects a tab, so no click is sent.
     */
    private fun tab(title: String) = rule.onNode(hasText(title) and hasClickAction()).requestFocus()

    @OptIn(ExperimentalTestApi::class)
    @Test fun tabShellShowsEachTabAndSettingsPage() {
        rule.setContent {
            // Kept in the composition, so the new profile passed to the callback flows back into
            // SourceApp.
            var profile by mutableIntStateOf(1)
            MaterialTheme(colorScheme = TuaoColors) { SourceApp(AppConfig(), true, profile) { profile = it } }
        }
        // The shell fetches the manifest when it first shows, so the first search covers its sources.
        rule.waitUntil(30_000) { SourceSubscription(RuntimeEnvironment.getApplication()).cached() != null }
        rule.onNode(hasSetTextAction()).performTextInput("长河")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForText("长河落日（2023）", 30_000, substring = false)

        // The remote selects a tab by focusing it.
        tab("媒体库"); rule.onNodeWithText("还没有收藏").assertExists()
        tab("记录"); rule.onNodeWithText("还没有观看记录").assertExists()
        tab("设置"); rule.onNodeWithText("◀ 用户 1（确认切换）").assertExists()
        // Enter on the focused profile row opens the picker, where the current profile carries a
        // check mark.
        rule.onNode(hasText("用户 1", substring = true)).requestFocus().performKeyInput { pressKey(Key.Enter) }
        rule.onNodeWithText("✓ 用户 1").assertExists(); click("用户 3")
        // Picking 用户 3 closes the picker, and the row then names the new profile.
        rule.onNodeWithText("选择用户配置").assertDoesNotExist(); rule.onNodeWithText("用户 3（按确认）").assertExists()

        rule.onNodeWithText("配置接口、播放器和解析", substring = true).performClick()
        click("节目源"); rule.onNodeWithText("YouTube · 央视电视剧").assertExists()
        click("更新节目源"); rule.waitForText("关于")
        click("节目源"); rule.waitForText("甲站影视"); click("返回")
        click("播放器"); rule.onNodeWithText("清除播放失败记录").assertExists(); click("返回")
        // 检测节目源 probes every source afresh, records each result for the current profile and shows the count.
        click("工具"); click("检测节目源"); rule.waitForText("可用节目源 7/8", 60_000); rule.waitForText("关于")
        val app = RuntimeEnvironment.getApplication()
        // Reads the stored probe results for profile 3, the one chosen above, one per provider in
        // manifest order.
        val health = SourceSubscription(app).cached()!!.providers.map { SourceHealth(app, 3).cached(SourceProbe.key(it)) }
        // Only the third provider fails, which matches the 7/8 count shown on screen.
        assertEquals(listOf(true, true, false, true), health.take(4)); assertTrue(health.drop(4).all { it == true })
        click("关于"); rule.onNodeWithText("土澳TV").assertExists(); click("返回")
        // Closing the overview goes back to the tab shell, on its first tab.
        click("关闭"); rule.onNode(hasSetTextAction()).assertExists()
    }
}
