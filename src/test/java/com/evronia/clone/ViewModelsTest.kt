/*
 * Robolectric tests that install apps, build a view model, wait out its loading, and then assert
 * its grouped, sorted and filtered lists. waitFor idles the main looper so background results can
 * land.
 */
package com.evronia.clone

import android.app.Application
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evronia.clone.data.*
import com.evronia.clone.engine.RealEngineController
import com.evronia.clone.ui.choose.ChooseAppViewModel
import com.evronia.clone.ui.home.HomeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (view models load on Dispatchers.IO). */
fun waitFor(done: () -> Boolean) {
    // Caps the wait at five seconds, so a load that never ends fails with "timed out".
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling runs work posted to the main looper, and the sleep yields to background threads.
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
    }
}

@RunWith(AndroidJUnit4::class)
class ViewModelsTest {
    private val app get() = appContext() as Application

    private fun chooser(): ChooseAppViewModel {
        // updatedAt grows with the index, so Eel (com.x5) is newest and Beta (com.x0) is oldest.
        listOf("Beta", "alpha", "7-Zip", "Cam", "Dog", "Eel").forEachIndexed { i, l -> installApp("com.x$i", l, updatedAt = i + 1L) }
        // Sys has the newest update time but is absent from every list asserted below.
        installApp("com.sys", "Sys", updatedAt = 99, system = true)
        return ChooseAppViewModel(app).also { m -> waitFor { !m.state.value.loading } }
    }

    @Test
    fun chooseAppGroupsByLetterAndListsRecent() {
        val s = chooser().state.value
        assertEquals(listOf("#", "A", "B", "C", "D", "E"), s.letters)
        assertEquals(s.letters, s.groups.map { it.header })
        assertEquals(listOf("7-Zip", "alpha", "Beta", "Cam", "Dog", "Eel"), s.groups.flatMap { g -> g.apps.map { it.label } })
        // Expects the five newest apps, newest first, so Beta drops off.
        assertEquals(listOf("Eel", "Dog", "Cam", "7-Zip", "alpha"), s.recent.map { it.label })
    }

    @Test
    fun chooseAppSearchFiltersByLabelAndHidesRecent() {
        val m = chooser()
        // " E " matches Beta and Eel, so the query is trimmed and matched ignoring case, and
        // recent empties while searching.
        m.onQueryChange(" E ")
        assertEquals(listOf("Beta", "Eel"), m.state.value.groups.flatMap { g -> g.apps.map { it.label } })
        assertEquals(emptyList<Any>(), m.state.value.recent)
        m.onQueryChange("  ")
        assertEquals(6, m.state.value.groups.sumOf { it.apps.size })
        assertEquals(5, m.state.value.recent.size)
    }

    @Test
    fun chooseAppCloneIgnoresDoubleTapAndReportsCopyOrFailure() {
        val m = chooser()
        val msgs = mutableListOf<String>()
        // This call is not awaited, so the next identical call may overlap it. Four calls yield
        // three messages, so one tap is expected to be ignored.
        m.createClone("com.x1", "alpha") { msgs += it }
        listOf("com.x1" to "alpha", "com.x1" to "alpha", "com.none" to "None").forEachIndexed { i, (p, l) ->
            m.createClone(p, l) { msgs += it }; waitFor { msgs.size > i }
        }
        assertEquals(listOf("Cloned \"alpha\"", "Cloned \"alpha\" (copy 2)"), msgs.take(2))
        assertTrue(msgs[2], msgs[2].startsWith("Couldn't clone None: com.none is not installed"))
    }

    @Test
    fun homeGroupsFoldersOrdersLooseClonesAndHidesVault() {
        listOf("Alpha", "Beta", "Cam", "Dog").forEachIndexed { i, l -> installApp("com.$i", l) }
        val e = RealEngineController(app)
        runBlocking { listOf("com.0", "com.0", "com.1", "com.2", "com.3").forEach { e.createClone(it) } }
        val folders = FolderStore(app)
        val work = folders.createFolder("Work", 10); folders.createFolder("Empty", 11)
        // Folder 999 is never created, so com.2 is expected among the loose clones.
        folders.setFolder("com.1", 0, work.id); folders.setFolder("com.2", 0, 999)
        SecurityStore(app).setVaulted("com.3", 0, true)
        // The listed clones lead in this order. The unlisted com.0#0 follows, and vaulted com.3 is
        // hidden.
        CloneMetaStore(app).setCloneOrder(listOf("com.2#0", "com.0#1"))
        val m = HomeViewModel(app)
        waitFor { !m.state.value.loading }
        val s = m.state.value
        assertEquals(listOf("Work" to listOf("Beta"), "Empty" to emptyList()), s.folders.map { f -> f.name to f.clones.map { it.label } })
        assertEquals(listOf("com.2#0", "com.0#1", "com.0#0"), s.rootClones.map { "${it.packageName}#${it.userId}" })
    }
}
