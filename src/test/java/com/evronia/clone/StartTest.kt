package com.evronia.clone

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHomeAndAClonedAppAppearsOnIt() {
        installApp("com.example.alpha", "Alpha", updatedAt = 5)
        rule.onNodeWithText("No clones yet").assertExists()
        rule.onNodeWithContentDescription("Add clone").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("Clone Alpha", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Clone Alpha")[0].performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("ABS Clone").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(5000) { rule.onAllNodesWithText("Alpha").fetchSemanticsNodes().isNotEmpty() }
    }
}
