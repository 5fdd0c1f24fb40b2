/*
 * Runs RealEngineController against the BlackBox core, and StubEngineController alone. It checks
 * the clone slots handed out, listing, data size on disk, launching and stopping, clearing and
 * uninstalling. Failures must come back as failed Results carrying a message. The controller calls
 * suspend, hence runBlocking.
 */
package com.evronia.clone

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evronia.clone.engine.*
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import top.niunaijun.blackbox.BlackBoxCore
import top.niunaijun.blackbox.core.env.BEnvironment

@RunWith(AndroidJUnit4::class)
class EngineTest {
    private val a = "com.example.alpha"
    private val b = "com.example.beta"
    private val core get() = BlackBoxCore.get()

    @Test
    fun engineCallsKeepTheirBookkeeping() = runBlocking {
        installApp(a, "Alpha"); installApp(b, "Beta")
        val e = RealEngineController(appContext())
        // Installing into the engine takes slot 0 for alpha, so its first clone gets 1, while
        // beta's first clone gets 0; listClones orders by user first.
        assertTrue(e.installToEngine(a).isSuccess)
        assertEquals(1, e.createClone(a).getOrThrow())
        assertEquals(0, e.createClone(b).getOrThrow())
        assertEquals(listOf(CloneRef(a, 0), CloneRef(b, 0), CloneRef(a, 1)), e.listClones())
        File(BEnvironment.getDataDir(a, 1), "d").writeBytes(ByteArray(100))
        File(BEnvironment.getExternalDataDir(a, 1), "e").writeBytes(ByteArray(20))
        // dataSize adds the internal and the external data directory: 100 + 20 = 120 bytes.
        assertEquals(120L, e.dataSize(a, 1))
        assertTrue(e.launch(a, 1).isSuccess)
        assertEquals(a, shadowOf(appContext() as Application).nextStartedActivity.component?.packageName)
        assertTrue(e.launch(b, 0).isSuccess)
        // Stops every running clone but the given one: beta in user 0 stops, alpha in user 1 keeps
        // running.
        e.stopOtherClones(a, 1)
        assertTrue(core.isRunning(a, 1)); assertFalse(core.isRunning(b, 0))
        assertTrue(e.clearData(a, 1).isSuccess)
        assertEquals(0L, e.dataSize(a, 1))
        assertTrue(e.uninstall(a, 1).isSuccess)
        assertEquals(listOf(CloneRef(a, 0), CloneRef(b, 0)), e.listClones())
    }

    @Test
    fun stubControllerListsAppsAndIsNotWired() = runBlocking {
        installApp(b, "beta"); installApp(a, "Alpha"); installApp("com.example.sys", "Sys", system = true)
        val s = StubEngineController(appContext())
        // Lists labels ignoring case, Alpha before beta though installed later, and leaves out the
        // system app.
        assertEquals(listOf("Alpha", "beta"), s.listInstalledApps().map { it.label })
        assertTrue(s.createClone(a).exceptionOrNull() is StubEngineController.NotWiredException)
        assertTrue(s.launch(a, 0).exceptionOrNull() is StubEngineController.NotWiredException)
        assertEquals(emptyList<CloneRef>(), s.listClones())
        assertEquals(0L, s.dataSize(a, 0))
    }

    @Test
    fun createCloneTakesFirstFreeSlotThenZeroAndHidesGms() = runBlocking {
        installApp(a, "Alpha"); installApp("com.google.android.gms", "GMS")
        val e = RealEngineController(appContext())
        // Eight clones fill users 0 to 7; once user 3 is freed it is reused, and with all eight
        // taken createClone returns 0 without adding a clone.
        assertEquals((0..7).toList(), (0..7).map { e.createClone(a).getOrThrow() })
        assertTrue(core.isInstallGms(5))
        e.uninstall(a, 3)
        assertEquals(3, e.createClone(a).getOrThrow())
        assertEquals(0, e.createClone(a).getOrThrow())
        assertEquals((0..7).map { CloneRef(a, it) }, e.listClones())
    }

    @Test
    fun failuresCarryAMessage() = runBlocking {
        val e = RealEngineController(appContext())
        val c = "com.example.nolauncher"
        // Nothing is installed in this test, so each of these calls fails.
        assertTrue(e.createClone(a).exceptionOrNull()!!.message!!.contains("not installed"))
        assertTrue(e.installToEngine(a).isFailure)
        assertTrue(e.launch(a, 0).isFailure)
        // A package with no launcher activity can be cloned but not launched, and nothing is left
        // running.
        shadowOf(appContext().packageManager).installPackage(PackageInfo().apply {
            packageName = c; applicationInfo = ApplicationInfo().apply { packageName = c }
        })
        assertTrue(e.createClone(c).isSuccess)
        assertTrue(e.launch(c, 0).isFailure)
        assertFalse(core.isRunning(c, 0))
        // A clone that does not exist reports size 0 rather than failing.
        assertEquals(0L, e.dataSize(a, 4))
    }
}
