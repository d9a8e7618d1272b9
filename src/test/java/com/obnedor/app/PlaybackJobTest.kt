/*
 * Holds helpers shared by the app tests, plus two playback journeys. findView walks the view tree
 * depth first, and player() uses it to reach the player behind the activity's PlayerView.
 * playUntil steps Robolectric's paused main looper in 10 ms slices, so playback advances between
 * checks. The first test follows the automatic route fallback to its final notice, then a resume
 * pressed while the activity is paused. The second checks that a YouTube source loads in a WebView
 * and leaves a resume entry.
 */
package com.obnedor.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The first view of the type in the view tree, e.g. the player's PlayerView or WebView.
internal fun <T : View> View.findView(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findView(type) }

/**
 * Null while no PlayerView is attached, which the tests use to tell that playback has closed.
 */
internal fun Activity.player(): Player? = window.decorView.findView(PlayerView::class.java)?.player

// The main looper is paused: the player only moves while its clock is advanced.
internal fun ComposeTestRule.playUntil(condition: () -> Boolean) = waitUntil(60_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    condition()
}

@RunWith(RobolectricTestRunner::class)
class PlaybackJobTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun player() = rule.activity.player()

    /**
     * Back goes through the dispatcher on the UI thread, so the app's registered back callbacks
     * handle it.
     */
    private fun pressBack() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun playbackFallsBackThroughEveryRouteThenGivesNotice() {
        rule.openFromSearch("长河落日")
        rule.waitForText("正片")
        rule.onNodeWithText("正片").performClick()
        rule.waitUntil(60_000) { player() != null }
        // The best route (乙站影视, 1080p) reaches the player first.
        assertEquals("https://vod-b.example/hls/bm3u8/f01/index.m3u8", player()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // No decoder here: each route's stream is fetched from the stub, fails to play and the
        // player switches to the next route until none is left.
        rule.playUntil { rule.onAllNodesWithText("自动切换未找到稳定片源", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Media3 logs the error's causes in the message: the media was loaded but not decodable.
        val failures = ShadowLog.getLogsForTag("ExoPlayerImplInternal").filter { "ParserException: Loading finished" in it.msg }
        // The test expects exactly three such failures before the notice appears.
        assertEquals(3, failures.size)
        // After the fallback, the source line names the 480p route of 甲站影视.
        rule.waitForText("片源：甲站影视 · 480p · 长河落日")

        // Pressed while the activity is paused (started, not resumed): playback starts once it
        // resumes.
        val resume = rule.onNodeWithText("继续观看 · 正片", substring = true).fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.runOnUiThread { resume() }
        // While only started, a player is created but not yet set to play; playWhenReady turns
        // true only after RESUMED.
        rule.waitUntil(60_000) { player() != null }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(60_000) { player()!!.playWhenReady }
        pressBack()
        rule.waitForText("选择集数")
        // Leaving the player removes its PlayerView, so player() returns null.
        assertEquals(null, player())
        pressBack()
        rule.waitForText("历史播放")
    }

    @Test fun youTubeSourcePlaysInWebPlayerAndSavesProgress() {
        rule.openFromSearch("雪夜行动")
        rule.waitForText("正片")
        rule.onNodeWithText("正片").performClick()
        rule.waitUntil(60_000) { rule.activity.window.decorView.findView(WebView::class.java) != null }
        val page = shadowOf(rule.activity.window.decorView.findView(WebView::class.java)!!).lastLoadedUrl
        // The URL doubles as the failure message; it must be an embed page with autoplay, starting
        // at 0 seconds.
        assertTrue(page, page.startsWith("https://www.youtube.com/embed/") && page.endsWith("?autoplay=1&start=0"))
        rule.onNodeWithText("返回").performClick()
        rule.waitForText("继续观看 · 正片")
    }
}
