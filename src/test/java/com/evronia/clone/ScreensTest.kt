/*
 * Tests the Data manager, Vault, Notifications and Settings screens reached from home. The rule
 * starts MainActivity before each test, so clones made in the test body are picked up when a
 * screen is opened. Checks go through the UI and through the stores or files behind it.
 */
package com.evronia.clone

import android.app.Application
import android.text.format.Formatter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evronia.clone.data.*
import com.evronia.clone.engine.RealEngineController
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import top.niunaijun.blackbox.BlackBoxCore
import top.niunaijun.blackbox.core.env.BEnvironment

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx get() = appContext()

    private fun clones(vararg labels: String) = runBlocking {
        // Each label becomes package com.example.<label in lower case> with one clone, in user 0
        // as the package's first clone.
        labels.forEach { installApp("com.example.${it.lowercase()}", it); RealEngineController(ctx).createClone("com.example.${it.lowercase()}") }
    }
    private fun open(button: String) = rule.onNodeWithContentDescription(button).performClick()
    private fun see(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Formats sizes as the screens do, so expected texts follow the device locale.
     */
    private fun size(n: Long) = Formatter.formatShortFileSize(ctx, n)
    private fun textColor(text: String): Color {
        val out = mutableListOf<TextLayoutResult>()
        // Reads the colour the text is laid out with; the unmerged tree gives the Text node itself
        // rather than a merged parent.
        rule.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out[0].layoutInput.style.color
    }
    private fun typePin(field: String, pin: String) = rule.onNodeWithText(field).performTextInput(pin)

    @Test
    fun dataManagerListsSizesLargestFirstAndClearsAfterConfirming() {
        clones("Alpha", "Beta")
        File(BEnvironment.getDataDir("com.example.alpha", 0), "f").writeBytes(ByteArray(1000))
        File(BEnvironment.getDataDir("com.example.beta", 0), "f").writeBytes(ByteArray(3000))
        open("Data manager")
        // The total, 1000 + 3000 = 4000 bytes, shows beside each clone's size, and Beta, being
        // larger, is listed first, so the first Clear button is Beta's.
        see(size(4000))
        rule.onNodeWithText(size(3000)).assertExists()
        assertTrue(top("Beta") < top("Alpha"))
        rule.onAllNodesWithText("Clear")[0].performClick()
        rule.onNodeWithText("Clear Beta?").assertExists()
        rule.onNodeWithText("Clear data").performClick()
        see("Cleared data for Beta"); see(size(0))
        // Once cleared, Beta drops to 0 and below Alpha, and its data directory is empty.
        assertTrue(top("Alpha") < top("Beta"))
        assertEquals(0, BEnvironment.getDataDir("com.example.beta", 0).list()!!.size)
    }

    @Test
    fun vaultSetsPinUnlocksListsLaunchesUnhidesLocksAndChangesPin() {
        clones("Alpha", "Beta", "Gamma")
        val sec = SecurityStore(ctx)
        sec.setVaulted("com.example.alpha", 0, true); sec.setVaulted("com.example.beta", 0, true)
        open("Vault")
        // Setting a PIN opens the vault at once; after leaving with Back, reopening asks for the
        // PIN.
        rule.onNodeWithText("Set PIN").performClick()
        typePin("New PIN", "1234"); typePin("Confirm PIN", "1234")
        rule.onNodeWithText("Save").performClick()
        see("Vaulted clones")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        open("Vault")
        typePin("PIN", "1234"); rule.onNodeWithText("Unlock").performClick()
        see("Beta")
        // Only vaulted clones are listed.
        rule.onNodeWithText("Alpha").assertExists(); rule.onNodeWithText("Gamma").assertDoesNotExist()
        rule.onNodeWithText("Alpha").performClick()
        rule.waitUntil(5000) { BlackBoxCore.get().isRunning("com.example.alpha", 0) }
        assertEquals("com.example.alpha", shadowOf(ctx as Application).nextStartedActivity.component?.packageName)
        // Rows follow Alpha then Beta, so the second Unhide takes Beta out of the vault.
        rule.onAllNodesWithText("Unhide")[1].performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Beta").fetchSemanticsNodes().isEmpty() }
        assertFalse(sec.isVaulted("com.example.beta", 0))
        // The app lock switch is the only toggleable node here.
        rule.onNode(isToggleable()).performClick()
        assertTrue(sec.isAppLockEnabled())
        rule.onNodeWithText("Change PIN").performClick()
        typePin("New PIN", "5678"); typePin("Confirm PIN", "5678")
        rule.onNodeWithText("Save").performClick()
        // Changing the PIN replaces the old one.
        assertTrue(sec.verifyPin("5678")); assertFalse(sec.verifyPin("1234"))
    }

    @Test
    fun notificationsOpensAndGoesBack() {
        open("Notifications")
        rule.onNodeWithText("No notifications").assertExists()
        open("Back")
        see("ABS Clone")
        rule.onNodeWithText("No notifications").assertDoesNotExist()
    }

    @Test
    fun settingsSavesThemeModeAndAccentAndAppliesThem() {
        open("Settings")
        rule.onNodeWithText("Dark").performClick()
        assertEquals(ThemeMode.DARK, ThemeStore(ctx).mode())
        // Dark mode gives the heading colour AbsTheme sets for dark, the chosen accent becomes the
        // primary the Theme title is drawn in, and Light brings back the light heading colour.
        assertEquals(Color(0xFFF2F2F6), textColor("Dark"))
        rule.onNodeWithContentDescription("Accent Blue").performClick()
        assertEquals(0xFF1E88E5.toInt(), ThemeStore(ctx).accent())
        assertEquals(Color(0xFF1E88E5), textColor("Theme"))
        rule.onNodeWithText("Light").performClick()
        assertEquals(ThemeMode.LIGHT, ThemeStore(ctx).mode())
        assertEquals(Color(0xFF1B1B1F), textColor("Dark"))
    }
}
