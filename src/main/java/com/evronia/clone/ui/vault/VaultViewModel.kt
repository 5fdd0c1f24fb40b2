/*
 * Builds the list of vaulted clones for the vault screen and publishes it through a state flow.
 * load asks the engine for every clone, keeps those flagged as vaulted in the security store, and
 * resolves a label and icon for each from stored metadata or the package manager. Removing a clone
 * clears its vault flag and then calls load again to rebuild the list. Launch failures reach the
 * caller only through the message callback.
 */
package com.evronia.clone.ui.vault

import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evronia.clone.data.CloneMetaStore
import com.evronia.clone.data.SecurityStore
import com.evronia.clone.engine.RealEngineController
import com.evronia.clone.ui.home.CloneUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class VaultViewModel(app: Application) : AndroidViewModel(app) {
    private val engine = RealEngineController(app)
    private val pm = app.packageManager
    private val meta = CloneMetaStore(app)
    private val security = SecurityStore(app)
    private val resources = app.resources

    private val _state = MutableStateFlow(VaultUiState())
    val state: StateFlow<VaultUiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Only the flag changes here, so the previous list stays visible while the refresh
            // runs.
            _state.update { it.copy(loading = true) }
            // Package and file lookups run on the IO dispatcher, and the result is sorted by
            // lowercased label, so "bank" comes before "Chat".
            val items = withContext(Dispatchers.IO) {
                engine.listClones()
                    .filter { security.isVaulted(it.packageName, it.userId) }
                    .map { ref ->
                        val info = runCatching { pm.getApplicationInfo(ref.packageName, 0) }.getOrNull()
                        // A stored icon file is preferred; a decode error or a null bitmap gives
                        // null, and the system icon is used instead.
                        val stored = meta.getIconPath(ref.packageName, ref.userId)?.let { path ->
                            runCatching { BitmapFactory.decodeFile(path)?.let { BitmapDrawable(resources, it) } }.getOrNull()
                        }
                        // Falls back from the stored name to the installed app's label, then to
                        // the bare package name when the package can't be found.
                        val label = meta.getName(ref.packageName, ref.userId)
                            ?: info?.let { pm.getApplicationLabel(it).toString() }
                            ?: ref.packageName
                        val icon = stored
                            ?: info?.let { runCatching { pm.getApplicationIcon(it) }.getOrNull() }
                        CloneUi(ref.packageName, ref.userId, label, icon)
                    }
                    .sortedBy { it.label.lowercase() }
            }
            // Replaces the whole state, which also turns loading off.
            _state.update { VaultUiState(loading = false, clones = items) }
        }
    }

    fun launch(clone: CloneUi, onResult: (String) -> Unit) {
        viewModelScope.launch {
            // Success is silent; only a failure calls onResult, with the clone's label and the
            // exception message.
            engine.launch(clone.packageName, clone.userId).onFailure { e ->
                onResult("Couldn't launch ${clone.label}: ${e.message}")
            }
        }
    }

    fun removeFromVault(clone: CloneUi) {
        security.setVaulted(clone.packageName, clone.userId, false)
        // Reloading re-reads the vault flag, so the list shown is rebuilt without this clone.
        load()
    }
}
