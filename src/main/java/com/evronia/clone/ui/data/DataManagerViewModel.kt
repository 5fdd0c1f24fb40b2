/*
 * A view model that keeps one state flow of data items: load lists the engine's clones on the IO
 * dispatcher, resolves each label and icon through the package manager, measures its size, then
 * publishes the sorted list and total at once. Clear calls the engine, reports a message and then
 * runs load again, so the screen only changes through that reload.
 */
package com.evronia.clone.ui.data

import android.app.Application
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evronia.clone.data.CloneMetaStore
import com.evronia.clone.engine.RealEngineController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Data Manager: lists every recorded clone with the data size reported by the
 * engine (measured on each load), sorted largest first, and lets the user clear
 * a clone's data. Sizes are measured on the IO dispatcher so the UI never stalls.
 */
class DataManagerViewModel(app: Application) : AndroidViewModel(app) {

    private val engine = RealEngineController(app)
    private val pm: PackageManager = app.packageManager
    private val meta = CloneMetaStore(app)

    /**
     * Only this class writes the state; the screen reads the read-only view below.
     */
    private val _state = MutableStateFlow(DataUiState())
    val state: StateFlow<DataUiState> = _state.asStateFlow()

    /**
     * Loading starts with the view model, so the first state the screen sees is the loading
     * default.
     */
    init { load() }

    fun load() {
        viewModelScope.launch {
            // Only the flag changes here, so the previous list stays visible while a reload runs.
            _state.update { it.copy(loading = true) }
            val items = withContext(Dispatchers.IO) {
                engine.listClones().map { ref ->
                    val appInfo = runCatching { pm.getApplicationInfo(ref.packageName, 0) }.getOrNull()
                    DataItem(
                        packageName = ref.packageName,
                        userId = ref.userId,
                        label = meta.getName(ref.packageName, ref.userId)
                            ?: appInfo?.let { pm.getApplicationLabel(it).toString() }
                            ?: ref.packageName,
                        icon = appInfo?.let { runCatching { pm.getApplicationIcon(it) }.getOrNull() },
                        sizeBytes = engine.dataSize(ref.packageName, ref.userId),
                    )
                }.sortedByDescending { it.sizeBytes }
            }
            // Replaces the whole state at once; sizes 300, 100 and 0 give a total of 400, and an
            // empty list gives 0.
            _state.update { DataUiState(false, items, items.sumOf { it.sizeBytes }) }
        }
    }

    fun clear(item: DataItem, onResult: (String) -> Unit) {
        viewModelScope.launch {
            engine.clearData(item.packageName, item.userId)
            onResult("Cleared data for ${item.label}")
            // Reloading re-measures every clone, so the cleared one's new size and position
            // appear.
            load()
        }
    }
}
