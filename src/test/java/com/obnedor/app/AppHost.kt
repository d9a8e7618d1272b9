/*
 * Runs the whole app under Robolectric for a set number of seconds, then prints every text on
 * screen.
 */
package com.obnedor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host of a run (README's start command), not a test: Robolectric launches MainActivity, the
 * app works against the stub server of stubs/ for -Dhost.seconds (default 40), and the texts the
 * screen shows are printed. Each real second also moves Compose's test clock on by a second, so the
 * app's own delays (probe retries, refresh loops, sync, the landscape rotation) pass along with it.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        // Each step sleeps a real second, so stub-server calls progress alongside the test clock.
        // A non-numeric host.seconds fails with NumberFormatException.
        repeat(System.getProperty("host.seconds", "40").toInt()) { Thread.sleep(1_000); rule.mainClock.advanceTimeBy(1_000) }
        // Keeps only text and content-description lines of the unmerged tree and strips their
        // wrapper, so Text = '[关闭]' prints as SCREEN 关闭.
        rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE).lines()
            .filter { "Text = '" in it || "ContentDescription = '" in it }
            .forEach { println("SCREEN " + it.substringAfter("= '[").removeSuffix("]'")) }
    }
}
