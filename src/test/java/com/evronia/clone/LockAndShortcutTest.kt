/*
 * Tests the PIN lock that guards home at start, and shortcut intents to MainActivity whose
 * launch_pkg and launch_user extras name a clone to launch. Shortcuts are tried at start, through
 * onNewIntent and while locked.
 */
package com.evronia.clone

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.evronia.clone.data.SecurityStore
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import top.niunaijun.blackbox.BlackBoxCore

@RunWith(AndroidJUnit4::class)
class LockAndShortcutTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val core = BlackBoxCore.get()

    /**
     * The PIN is set before the lock, since the lock counts only while a PIN exists.
     */
    private fun lock() = SecurityStore(appContext()).run { setPin("2468"); setAppLock(true) }
    private fun unlockWith(pin: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(pin)
        rule.onNodeWithText("Unlock").performClick()
    }
    private fun shortcut(pkg: String, user: Int) =
        Intent(appContext(), MainActivity::class.java).putExtra("launch_pkg", pkg).putExtra("launch_user", user)

    @Test
    fun appLockOpensHomeOnlyWithTheRightPin() {
        lock()
        launchMain()
        rule.waitText("Locked")
        // An empty PIN asks for one, a wrong one says so, and home stays hidden until the right
        // one is entered.
        unlockWith("")
        rule.onNodeWithText("Enter your PIN").assertExists()
        unlockWith("1357")
        rule.onNodeWithText("Wrong PIN").assertExists()
        rule.onNodeWithText("ABS Clone").assertDoesNotExist()
        unlockWith("2468")
        rule.waitText("No clones yet")
        rule.onNodeWithText("Locked").assertDoesNotExist()
    }

    @Test
    fun shortcutLaunchesItsCloneAtStartAndOnNewIntent() {
        // Cloning com.t.sa twice gives users 0 and 1, so the shortcut must launch user 1 only.
        makeClone("com.t.sa", "Sa"); makeClone("com.t.sa", "Sa"); makeClone("com.t.sb", "Sb")
        val s = launchMain(shortcut("com.t.sa", 1))
        rule.waitRunning("com.t.sa", 1)
        assertFalse(core.isRunning("com.t.sa", 0))
        s.onActivity { getInstrumentation().callActivityOnNewIntent(it, shortcut("com.t.sb", 0)) }
        rule.waitRunning("com.t.sb")
        core.stopPackage("com.t.sa", 1); core.stopPackage("com.t.sb", 0)
        // With both clones stopped, recreating the activity must not launch them again: a shortcut
        // is acted on once.
        s.recreate()
        rule.waitText("ABS Clone")
        assertFalse(core.isRunning("com.t.sa", 1) || core.isRunning("com.t.sb", 0))
    }

    @Test
    fun lockedShortcutWaitsForUnlockAndTheNewestWins() {
        makeClone("com.t.la", "La"); makeClone("com.t.lb", "Lb")
        lock()
        val s = launchMain(shortcut("com.t.la", 0))
        rule.waitText("Locked")
        // A second shortcut while locked replaces the pending one, which survives recreation and
        // runs only after unlocking.
        s.onActivity { getInstrumentation().callActivityOnNewIntent(it, shortcut("com.t.lb", 0)) }
        s.recreate()
        unlockWith("2468")
        rule.waitRunning("com.t.lb")
        rule.waitText("ABS Clone")
        assertFalse(core.isRunning("com.t.la", 0))
    }
}
