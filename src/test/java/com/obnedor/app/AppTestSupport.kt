package com.obnedor.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText

// Waits, with real network calls to the stub server running, until a node shows the text.
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 60_000, substring: Boolean = true) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
