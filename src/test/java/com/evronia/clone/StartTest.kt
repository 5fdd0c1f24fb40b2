/*
 * Holds helpers shared by the package's UI tests, and a start test. The test checks that a theme
 * saved before launch is applied from the first frame. It also checks that an app cloned from the
 * chooser appears on home in place of the empty message.
 */
package com.evronia.clone

import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evronia.clone.data.ThemeMode
import com.evronia.clone.data.ThemeStore
import com.evronia.clone.engine.RealEngineController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import top.niunaijun.blackbox.BlackBoxCore

// Shared by the UI tests of this package.
internal fun ComposeTestRule.waitText(t: String) =
    waitUntil(5000) { onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
/**
 * Like waitText, fails after five seconds if any node with the text is still present.
 */
internal fun ComposeTestRule.waitGone(t: String) =
    waitUntil(5000) { onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }
/**
 * Taps the last of the matching nodes, such as a dialog's confirm button sharing its text with the
 * entry that opened it.
 */
internal fun ComposeTestRule.tapText(t: String) { waitText(t); onAllNodesWithText(t).onLast().performClick() }
/**
 * Waits for a node with the description, then taps the first match.
 */
internal fun ComposeTestRule.tapDesc(d: String) {
    waitUntil(5000) { onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithContentDescription(d)[0].performClick()
}
/** Idles the main looper too, as the engine calls hop between it and Dispatchers.IO. */
internal fun ComposeTestRule.waitRunning(pkg: String, user: Int = 0) =
    waitUntil(5000) { waitForIdle(); BlackBoxCore.get().isRunning(pkg, user) }
/** Installs [pkg] on the device and clones it through the engine; returns the clone's user. */
internal fun makeClone(pkg: String, label: String): Int {
    installApp(pkg, label)
    // getOrThrow fails the test at once if the engine cannot clone; a second call for one package
    // gets user 1.
    return runBlocking { RealEngineController(appContext()).createClone(pkg).getOrThrow() }
}
/**
 * A plain start by default; shortcut tests pass an intent with launch extras.
 */
internal fun launchMain(i: Intent = Intent(appContext(), MainActivity::class.java)) =
    ActivityScenario.launch<MainActivity>(i)
internal fun SemanticsNodeInteraction.textColor(): Color {
    val out = mutableListOf<TextLayoutResult>()
    // Runs the node's GetTextLayoutResult action, which fills the list with its layout, and reads
    // the colour from the laid-out style.
    fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(out)
    return out[0].layoutInput.style.color
}

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startOpensHomeInTheSavedThemeAndAClonedAppShowsOnIt() {
        // Saved before launch, so the first composition already uses dark mode and this accent.
        ThemeStore(appContext()).run { setMode(ThemeMode.DARK); setAccent(0xFFE91E63.toInt()) }
        installApp("com.example.alpha", "Alpha", updatedAt = 5)
        launchMain()
        rule.waitText("No clones yet")
        assertEquals(Color(0xFFF2F2F6), rule.onNodeWithText("ABS Clone").textColor()) // dark heading
        rule.onNodeWithContentDescription("Add clone").performClick()
        rule.waitText("A")
        // The letter header A is drawn in the primary colour, which the accent replaced.
        assertEquals(Color(0xFFE91E63), rule.onNodeWithText("A").textColor()) // accent as primary
        rule.tapDesc("Clone Alpha")
        rule.waitGone("Search apps…")
        assertEquals("Cloned \"Alpha\"", ShadowToast.getTextOfLatestToast())
        rule.waitText("Alpha")
        rule.onNodeWithText("No clones yet").assertDoesNotExist()
    }
}
