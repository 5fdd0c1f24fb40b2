/*
 * Unit tests for the preference stores, the risk registry and AbsTheme. Most checks read values
 * back through a new store instance, so they pass only if the value was persisted. The theme tests
 * host AbsTheme in a compose rule and drive it through state fields.
 */
package com.evronia.clone

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evronia.clone.data.*
import com.evronia.clone.engine.DetectionRegistry
import com.evronia.clone.ui.theme.AbsTheme
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class StoresTest {
    @get:Rule val rule = createComposeRule()
    private val ctx get() = appContext()

    @Test
    fun detectionFlagsKnownAppsAndRiskyNames() {
        // Flags a listed package and, ignoring case, a package whose name carries a risky word; an
        // ordinary name is not flagged.
        assertTrue(DetectionRegistry.mayDetectVirtualization("com.dts.freefireth"))
        assertTrue(DetectionRegistry.mayDetectVirtualization("com.Example.MyWallet"))
        assertFalse(DetectionRegistry.mayDetectVirtualization("com.example.notes"))
    }

    @Test
    fun foldersKeepNamesAndDeletingOneUnfilesOnlyItsClones() {
        val s = FolderStore(ctx)
        // Names are trimmed, a blank one becomes Folder, renaming to empty keeps the old name, and
        // deleting folder 2 unfiles b but leaves a in folder 1.
        val work = s.createFolder("  Work ", 1)
        val blank = s.createFolder(" ", 2)
        s.renameFolder(work.id, "")
        s.setFolder("a", 0, 1); s.setFolder("b", 0, 2)
        s.deleteFolder(2)
        val again = FolderStore(ctx)
        assertEquals(listOf(Folder(1, "Work")), again.folders())
        assertEquals("Folder", blank.name)
        assertEquals(1L, again.folderOf("a", 0)); assertNull(again.folderOf("b", 0))
    }

    @Test
    fun cloneMetaNamesOrderAndClear() {
        val m = CloneMetaStore(ctx)
        // setName trims, and a blank name clears what was there; the order is empty until set and
        // is keyed as package#user.
        m.setName("a", 0, " Work "); m.setName("a", 1, "x"); m.setName("a", 1, "  ")
        assertEquals("Work", m.getName("a", 0)); assertNull(m.getName("a", 1))
        assertEquals(emptyList<String>(), m.cloneOrder())
        m.setCloneOrder(listOf("b#1", "a#0"))
        assertEquals(listOf("b#1", "a#0"), CloneMetaStore(ctx).cloneOrder())
        m.setBoost("a", 0, true)
        assertTrue(m.isBoost("a", 0)); assertFalse(m.isBoost("a", 1))
        // clear drops both the name and the boost flag of that clone.
        m.clear("a", 0)
        assertNull(m.getName("a", 0)); assertFalse(m.isBoost("a", 0))
    }

    @Test
    fun pinChecksAndLocks() {
        val s = SecurityStore(ctx)
        // With no PIN an empty entry fails and the lock reads off even after being switched on;
        // once a PIN is set, the stored switch counts.
        assertFalse(s.verifyPin("")); s.setAppLock(true); assertFalse(s.isAppLockEnabled())
        s.setPin("1234")
        assertTrue(SecurityStore(ctx).verifyPin("1234"))
        assertFalse(s.verifyPin("")); assertFalse(s.verifyPin("4321"))
        assertTrue(s.isAppLockEnabled())
        s.setVaulted("a", 0, true)
        assertTrue(s.isVaulted("a", 0)); assertFalse(s.isVaulted("a", 1))
        // clearPin also turns the lock off, and the old PIN no longer verifies once a new one is
        // set.
        s.clearPin(); s.setPin("1")
        assertFalse(s.isAppLockEnabled()); assertFalse(s.verifyPin("1234"))
    }

    @Test
    fun themeStoreDefaultsAndBadValue() {
        val t = ThemeStore(ctx)
        assertEquals(ThemeMode.AUTO, t.mode()); assertEquals(0, t.accent())
        t.setMode(ThemeMode.DARK); t.setAccent(7)
        assertEquals(ThemeMode.DARK, ThemeStore(ctx).mode()); assertEquals(7, ThemeStore(ctx).accent())
        // A mode string that matches no ThemeMode falls back to AUTO.
        ctx.getSharedPreferences("clone_theme", Context.MODE_PRIVATE).edit().putString("mode", "X").commit()
        assertEquals(ThemeMode.AUTO, t.mode())
    }

    /**
     * State the hosted theme reads, so changing it recomposes; scheme captures what MaterialTheme
     * received.
     */
    private val mode = mutableStateOf(ThemeMode.AUTO)
    private val accent = mutableIntStateOf(0)
    private var scheme: ColorScheme? = null
    private fun show() = rule.setContent { AbsTheme(mode.value, accent.intValue) { scheme = MaterialTheme.colorScheme } }
    /**
     * Sets the mode, then waits for recomposition before reading the background.
     */
    private fun bg(m: ThemeMode): Color { mode.value = m; return rule.runOnIdle { scheme!!.background } }

    @Test
    fun absThemeFollowsModeAndAccent() {
        show()
        assertEquals(darkColorScheme().background, bg(ThemeMode.DARK))
        // AUTO follows the system, which is not in night mode here.
        assertEquals(lightColorScheme().background, bg(ThemeMode.AUTO))
        assertEquals(lightColorScheme().primary, rule.runOnIdle { scheme!!.primary })
        accent.intValue = 0xFF1E88E5.toInt()
        assertEquals(Color(0xFF1E88E5), rule.runOnIdle { scheme!!.primary })
    }

    @Test
    fun absThemeAutoFollowsNightSystem() {
        // The night qualifier makes the system report dark, which only AUTO follows.
        RuntimeEnvironment.setQualifiers("+night")
        show()
        assertEquals(darkColorScheme().background, bg(ThemeMode.AUTO))
        assertEquals(lightColorScheme().background, bg(ThemeMode.LIGHT))
    }
}
