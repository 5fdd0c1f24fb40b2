/*
 * Builds the home screen's clone list and publishes it as one immutable HomeUiState through a
 * StateFlow. refresh does the loading on the IO dispatcher: it drops vaulted clones, resolves each
 * clone's label and icon, groups clones by folder and orders the loose ones by the saved manual
 * order. Most actions write to the engine or one of the stores and then call refresh, which
 * rebuilds the whole state from scratch. Launch, remove and icon changes run in viewModelScope and
 * report to the caller only through the onResult callback.
 */
package com.evronia.clone.ui.home

import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evronia.clone.data.CloneMetaStore
import com.evronia.clone.data.FolderStore
import com.evronia.clone.data.SecurityStore
import com.evronia.clone.engine.Boost
import com.evronia.clone.engine.RealEngineController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the clone home screen: every non-vaulted clone, loaded off the
 * main thread, split into folders and a loose list, and exposed as a
 * single immutable [HomeUiState].
 */
class HomeViewModel(app: Application) : AndroidViewModel(app) {

    internal val engine = RealEngineController(app)
    internal val pm = app.packageManager
    internal val meta = CloneMetaStore(app)
    internal val folderStore = FolderStore(app)
    internal val security = SecurityStore(app)
    internal val resources = app.resources

    /**
     * Only refresh writes this; the UI reads the read-only view below.
     */
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        // Each call starts its own coroutine, so the state is replaced wholesale by whichever run
        // finishes last.
        viewModelScope.launch {
            // Only the loading flag changes here, so the old lists stay visible while the reload
            // runs.
            _state.update { it.copy(loading = true) }
            val newState = withContext(Dispatchers.IO) {
                // A package that PackageManager can't find yields null info, so the label falls
                // back to the package name and there is no app icon. Sorting is by lowercased
                // label, then userId, so "Chat" for user 10 comes after "chat" for user 0.
                val clones = engine.listClones()
                    .filter { !security.isVaulted(it.packageName, it.userId) }
                    .map { ref ->
                        val info = runCatching { pm.getApplicationInfo(ref.packageName, 0) }.getOrNull()
                        val label = info?.let { pm.getApplicationLabel(it).toString() } ?: ref.packageName
                        val appIcon = info?.let { runCatching { pm.getApplicationIcon(it) }.getOrNull() }
                        // A user-picked icon takes precedence over the app's own icon.
                        val customIcon = meta.getIconPath(ref.packageName, ref.userId)?.let { path ->
                            runCatching { BitmapFactory.decodeFile(path)?.let { BitmapDrawable(resources, it) } }.getOrNull()
                        }
                        // A stored custom name wins over the app label.
                        CloneUi(
                            ref.packageName,
                            ref.userId,
                            meta.getName(ref.packageName, ref.userId) ?: label,
                            customIcon ?: appIcon,
                            meta.isBoost(ref.packageName, ref.userId),
                        )
                    }
                    .sortedWith(compareBy({ it.label.lowercase() }, { it.userId }))
                val known = folderStore.folders()
                // clones pointing at a folder that no longer exists go back to the loose list
                val knownIds = known.map { it.id }.toSet()
                // The key is null for unfiled clones and for stale ids; for example, folderOf
                // returns 5 while knownIds is {1, 2}.
                val clonesByFolder = clones.groupBy { c ->
                    folderStore.folderOf(c.packageName, c.userId)?.takeIf { it in knownIds }
                }
                // Folders keep the store's order, and a folder with no clones still appears with
                // an empty list.
                HomeUiState(
                    loading = false,
                    folders = known.map { f -> FolderUi(f.id, f.name, clonesByFolder[f.id].orEmpty()) },
                    rootClones = run {
                        val order = meta.cloneOrder()
                        // Clones missing from the saved order get Int.MAX_VALUE, and sortedBy is
                        // stable. With order ["b#0","a#0"] and clones a#0, b#0, c#0, the result is
                        // b, a, c, with c keeping its label position. The key format must match
                        // saveCloneOrder.
                        clonesByFolder[null].orEmpty().sortedBy { cl ->
                            order.indexOf("${cl.packageName}#${cl.userId}").takeIf { it >= 0 } ?: Int.MAX_VALUE
                        }
                    },
                )
            }
            _state.update { newState }
        }
    }

    fun folders() = folderStore.folders()
    /**
     * A null folderId sends the clone back to the loose list.
     */
    fun moveToFolder(clone: CloneUi, folderId: Long?) {
        folderStore.setFolder(clone.packageName, clone.userId, folderId)
        refresh()
    }
    fun hasPin() = security.hasPin()

    /** Persist the user's manual clone order after a drag-reorder. */
    fun saveCloneOrder(clones: List<CloneUi>) =
        meta.setCloneOrder(clones.map { "${it.packageName}#${it.userId}" })
    /**
     * A clone still mapped to the deleted id lands in the loose list on refresh because of the
     * knownIds check.
     */
    fun deleteFolder(id: Long) { folderStore.deleteFolder(id); refresh() }
    fun moveToVault(clone: CloneUi) {
        // Vaulted clones are filtered out at the start of refresh, so this hides the clone from
        // the home screen.
        security.setVaulted(clone.packageName, clone.userId, true)
        refresh()
    }

    fun createFolderAndMove(clone: CloneUi, name: String) {
        val f = folderStore.createFolder(name, System.currentTimeMillis())
        folderStore.setFolder(clone.packageName, clone.userId, f.id)
        refresh()
    }

    /**
     * A successful launch reports nothing; only a failure calls onResult, with the exception
     * message.
     */
    fun launch(clone: CloneUi, onResult: (String) -> Unit) {
        viewModelScope.launch {
            // Per-clone Boost: stop the other clones before opening this one.
            if (clone.boost) engine.stopOtherClones(clone.packageName, clone.userId)
            // This runs on every launch, whether or not Boost is on.
            Boost.freeMemory()
            engine.launch(clone.packageName, clone.userId).fold(
                onSuccess = { },
                onFailure = { onResult("Couldn't launch ${clone.label}: ${it.message}") },
            )
        }
    }

    /** Per-clone Boost toggle; returns the new state. */
    fun toggleBoost(clone: CloneUi): Boolean {
        // The new value is derived from the passed snapshot, not re-read from the store.
        val next = !clone.boost
        meta.setBoost(clone.packageName, clone.userId, next)
        refresh()
        return next
    }

    fun removeClone(clone: CloneUi, onResult: (String) -> Unit) {
        viewModelScope.launch {
            // Metadata and the folder assignment are cleared after the uninstall call, and the
            // message goes out before the list reloads.
            engine.uninstall(clone.packageName, clone.userId)
            meta.clear(clone.packageName, clone.userId)
            folderStore.setFolder(clone.packageName, clone.userId, null)
            onResult("Removed ${clone.label}")
            refresh()
        }
    }

    fun rename(clone: CloneUi, newName: String) {
        meta.setName(clone.packageName, clone.userId, newName)
        refresh()
    }

    fun setIcon(clone: CloneUi, uri: Uri, onResult: (String) -> Unit) {
        viewModelScope.launch {
            // setIconFromUri runs on IO; refresh follows even on failure, and the next load
            // decodes the stored icon path.
            val ok = withContext(Dispatchers.IO) {
                meta.setIconFromUri(clone.packageName, clone.userId, uri)
            }
            refresh()
            onResult(if (ok) "Icon updated for ${clone.label}" else "Couldn't set icon")
        }
    }
}
