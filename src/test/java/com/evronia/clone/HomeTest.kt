/*
 * Drives the home grid with clones made through the engine before MainActivity starts. A tap
 * launches a clone, a long press opens a sheet of actions, and Arrange mode reorders tiles by
 * drag. Each result is checked on screen and in the stores, the shortcut manager or the BlackBox
 * core behind it.
 */
package com.evronia.clone

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evronia.clone.data.CloneMetaStore
import com.evronia.clone.data.FolderStore
import com.evronia.clone.data.SecurityStore
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import top.niunaijun.blackbox.BlackBoxCore

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val core = BlackBoxCore.get()

    /**
     * Long-presses a clone's tile to open its sheet, then taps one of the sheet's actions.
     */
    private fun sheet(clone: String, action: String) {
        rule.waitText(clone)
        rule.onNodeWithText(clone).performTouchInput { longClick() }
        rule.tapText(action)
    }
    /**
     * Replaces the whole text of the dialog's field, then confirms with the given button.
     */
    private fun retype(text: String, button: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.tapText(button)
    }
    private fun centerOf(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.center

    @Test
    fun tapLaunchesACloneAndBoostStopsTheOthersFirst() {
        makeClone("com.t.ha", "Ha"); makeClone("com.t.hb", "Hb"); makeClone("com.t.hc", "Hc")
        launchMain()
        // Each launch is awaited with waitRunning, as the engine completes it asynchronously;
        // without boost, launching Hc leaves Ha running.
        rule.tapText("Ha"); rule.waitRunning("com.t.ha")
        rule.tapText("Hc"); rule.waitRunning("com.t.hc")
        assertTrue(core.isRunning("com.t.ha", 0))
        // The sheet entry shows the current state: Boost: off switches it on and a Boost mark
        // appears, and launching a boosted clone first stops the other clones.
        sheet("Hb", "Boost: off")
        rule.waitText("Boost")
        rule.tapText("Hb"); rule.waitRunning("com.t.hb")
        assertFalse(core.isRunning("com.t.ha", 0) || core.isRunning("com.t.hc", 0))
        sheet("Hb", "Boost: on")
        rule.waitGone("Boost")
        assertFalse(CloneMetaStore(appContext()).isBoost("com.t.hb", 0))
    }

    @Test
    fun failedLaunchShowsASnackbar() {
        makeClone("com.t.gone", "Gone")
        shadowOf(appContext().packageManager).deletePackage("com.t.gone")
        launchMain()
        // With its package gone the tile shows the package name, and the engine's failure text
        // reaches the snackbar.
        rule.tapText("com.t.gone")
        rule.waitText("Couldn't launch com.t.gone: launchApk returned false")
    }

    @Test
    fun sheetRenamesAndChangesTheIcon() {
        makeClone("com.t.ra", "Ra")
        val s = launchMain()
        sheet("Ra", "Rename"); retype("Work", "Save"); rule.waitText("Work")
        // A blank name falls back to the app's label.
        sheet("Work", "Rename"); retype(" ", "Save"); rule.waitText("Ra")
        val png = File(appContext().cacheDir, "i.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png)
        sheet("Ra", "Change icon")
        // Change icon asks for content with ACTION_GET_CONTENT; the test answers with the PNG
        // written above, and the icon's path is stored.
        s.onActivity {
            val req = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
            shadowOf(it).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        rule.waitText("Icon updated for Ra")
        assertNotNull(CloneMetaStore(appContext()).getIconPath("com.t.ra", 0))
    }

    @Test
    fun sheetFilesClonesInFoldersAndDeletingAFolderFreesThem() {
        makeClone("com.t.fa", "Fa"); makeClone("com.t.fb", "Fb")
        launchMain()
        // New folder… creates the folder and files Fa in it, so the grid shows the folder tile
        // instead of Fa.
        sheet("Fa", "Move to folder"); rule.tapText("New folder…"); retype("Work", "Create")
        rule.waitText("Work"); rule.waitGone("Fa")
        sheet("Fb", "Move to folder"); rule.tapText("Work"); rule.waitGone("Fb")
        rule.tapText("Work")
        rule.waitText("Fa"); rule.waitText("Fb")
        sheet("Fa", "Move to folder"); rule.tapText("Take out of folder")
        // Waits until Fa shows once before closing the folder view; back on home Fa is out of the
        // folder while Fb stays filed.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Fa").fetchSemanticsNodes().size == 1 }
        rule.tapText("Close"); rule.waitText("Fa"); rule.onNodeWithText("Fb").assertDoesNotExist()
        // Deleting the folder returns Fb to the grid and leaves no folders stored.
        rule.tapText("Work"); rule.tapText("Delete folder")
        rule.waitText("Fb"); rule.waitGone("Work")
        assertTrue(FolderStore(appContext()).folders().isEmpty())
    }

    @Test
    fun sheetMovesToVaultOnlyWithAPinPinsAShortcutAndRemoves() {
        makeClone("com.t.va", "Va"); makeClone("com.t.vb", "Vb")
        launchMain()
        // Without a PIN the move is refused with a hint, and nothing is vaulted.
        sheet("Va", "Move to vault"); rule.waitText("Set a PIN in the Vault first")
        assertFalse(SecurityStore(appContext()).isVaulted("com.t.va", 0))
        sheet("Va", "Add to home screen")
        val pinned = appContext().getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
        // The pinned shortcut's intent names the clone's package in launch_pkg.
        assertEquals("com.t.va", pinned.intent!!.getStringExtra("launch_pkg"))
        SecurityStore(appContext()).setPin("1111")
        sheet("Va", "Move to vault"); rule.waitText("Moved Va to the vault"); rule.waitGone("Va")
        // Remove asks again, the second tap hits the confirm button, and the clone is uninstalled
        // from the engine.
        sheet("Vb", "Remove"); rule.tapText("Remove")
        rule.waitText("Removed Vb"); rule.waitGone("Vb")
        assertFalse(core.isInstalled("com.t.vb", 0))
    }

    @Test
    fun arrangeDragSavesTheOrderAndItComesBack() {
        makeClone("com.t.aa", "Aa"); makeClone("com.t.ab", "Ab"); makeClone("com.t.ac", "Ac")
        val s = launchMain()
        rule.waitText("Ac")
        rule.onNodeWithContentDescription("Arrange").performClick()
        // The drag runs from Aa's centre to Ac's: a one-second hold picks the tile up, then ten 50
        // ms steps move it, so Aa ends last.
        val by = centerOf("Ac") - centerOf("Aa")
        rule.onNodeWithText("Aa").performTouchInput {
            down(center); advanceEventTime(1000)
            repeat(10) { moveBy(by / 10f, 50) }
            up()
        }
        rule.onNodeWithContentDescription("Done arranging").performClick()
        // The order is saved as package#user keys and comes back after the activity is closed and
        // started again, left to right.
        assertEquals(listOf("com.t.ab#0", "com.t.ac#0", "com.t.aa#0"), CloneMetaStore(appContext()).cloneOrder())
        s.close()
        launchMain()
        rule.waitText("Aa")
        assertTrue(centerOf("Ab").x < centerOf("Ac").x && centerOf("Ac").x < centerOf("Aa").x)
    }
}
