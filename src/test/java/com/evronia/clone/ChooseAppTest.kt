/*
 * Drives the app chooser opened from home's Add clone button through Compose semantics under
 * Robolectric. It checks how installed user apps are ordered, grouped and searched, and that
 * cloning the same app twice fills the next slot. It also checks the warning shown before cloning
 * an app flagged as risky, where cancelling must not clone.
 */
package com.evronia.clone

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * A tall window lets the lazy list compose every row, so listed() sees the whole list.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w600dp-h2000dp")
class ChooseAppTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Waits for a row the assertions need, so they don't run before the apps are loaded.
     */
    private fun openChooser(wait: String) {
        rule.onNodeWithContentDescription("Add clone").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription(wait).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Texts of the app list top to bottom, left to right, package names left out. */
    private fun listed(): List<String> {
        // Walks the outermost scrollable list, the one with a scroll-to-index action and no
        // ancestor having one, so texts of nested rows count too, then orders them by position on
        // screen.
        val out = mutableListOf<Pair<SemanticsNode, String>>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += n to it.text }
            n.children.forEach(::walk)
        }
        walk(rule.onNode(hasScrollToIndexAction() and !hasAnyAncestor(hasScrollToIndexAction())).fetchSemanticsNode())
        return out.sortedWith(compareBy({ it.first.boundsInRoot.top }, { it.first.boundsInRoot.left }))
            .map { it.second }.filterNot { it.startsWith("com.") }
    }

    @Test
    fun listsUserAppsInLetterGroupsUnderFiveRecentAndSearchesByLabel() {
        // The third value is the update time: the five newest (Apricot 7, Banana 6, 7-Zip 5,
        // cherry 4, Delta 3) fill Recent, 7-Zip goes under # and cherry sorts under C despite its
        // case, while the system app never shows.
        listOf("Echo" to 2L, "7-Zip" to 5L, "Alpha" to 1L, "Delta" to 3L, "Banana" to 6L, "cherry" to 4L, "Apricot" to 7L)
            .forEach { (l, t) -> installApp("com.t.p$t", l, t) } // package names don't hold the labels
        installApp("com.t.sys", "Sys", 99, system = true)
        launchMain()
        openChooser("Clone Echo")
        assertEquals(listOf("Recent", "Apricot", "Banana", "7-Zip", "cherry", "Delta",
            "#", "7-Zip", "A", "Alpha", "Apricot", "B", "Banana", "C", "cherry", "D", "Delta", "E", "Echo"), listed())
        // The search goes by label and ignores case: CH matches cherry and the ch inside Echo, and
        // Recent is left out.
        rule.onNode(hasSetTextAction()).performTextInput("CH")
        assertEquals(listOf("C", "cherry", "E", "Echo"), listed())
    }

    @Test
    fun tapClonesIntoTheNextFreeSlotWithAToastAndGoesHome() {
        installApp("com.t.alpha", "Alpha")
        launchMain()
        repeat(2) {
            openChooser("Clone Alpha")
            rule.onAllNodesWithContentDescription("Clone Alpha")[0].performClick()
            rule.waitGone("Search apps…")
        }
        // The second clone of the same app is named copy 2.
        assertEquals("Cloned \"Alpha\" (copy 2)", ShadowToast.getTextOfLatestToast())
        rule.waitUntil(5000) { rule.onAllNodesWithText("Alpha").fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("2").assertExists() // instance badge of the second copy
    }

    @Test
    fun riskyAppAsksFirst() {
        installApp("com.t.mybank", "MyBank")
        launchMain()
        openChooser("Clone MyBank")
        // Cancel must clone nothing, so no toast appears; Try anyway then clones, with no copy
        // number on the first clone.
        rule.onAllNodesWithContentDescription("Clone MyBank")[1].performClick()
        rule.tapText("Cancel")
        rule.waitGone("MyBank may not work")
        assertNull(ShadowToast.getLatestToast())
        rule.onAllNodesWithContentDescription("Clone MyBank")[0].performClick()
        rule.tapText("Try anyway")
        rule.waitGone("Search apps…")
        assertEquals("Cloned \"MyBank\"", ShadowToast.getTextOfLatestToast())
        rule.waitText("MyBank")
    }
}
