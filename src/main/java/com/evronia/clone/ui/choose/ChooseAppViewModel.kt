/*
 * Keeps the Choose App screen's state in one StateFlow. On creation it fetches the installed apps
 * once into allApps. It then derives the recent list, the letter groups and the index letters from
 * that snapshot and the current query. rebuild reads the query back from state, so onQueryChange
 * stores the new query before calling it. Cloning runs through the engine one request at a time,
 * with the cloning field marking the app in progress, and the outcome goes to the caller as a
 * message string.
 */
package com.evronia.clone.ui.choose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evronia.clone.engine.InstalledApp
import com.evronia.clone.engine.RealEngineController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * VM for the Choose App screen — lists installed apps through [RealEngineController]
 * and creates clones of the picked one.
 */
class ChooseAppViewModel(app: Application) : AndroidViewModel(app) {

    private val engine = RealEngineController(app)
    private var allApps: List<InstalledApp> = emptyList()

    private val _state = MutableStateFlow(ChooseAppUiState())
    val state: StateFlow<ChooseAppUiState> = _state.asStateFlow()

    init {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            allApps = engine.listInstalledApps()
            rebuild()
        }
    }

    fun onQueryChange(q: String) {
        _state.update { it.copy(query = q) }
        rebuild()
    }

    private fun rebuild() {
        val q = _state.value.query.trim()
        val filtered = if (q.isEmpty()) allApps else allApps.filter { it.label.contains(q, ignoreCase = true) }
        // Recents appear only when the trimmed query is empty: the five apps with the latest
        // updatedAt, newest first.
        val recent = if (q.isEmpty()) allApps.sortedByDescending { it.updatedAt }.take(5) else emptyList()
        // The key is the label's first character uppercased; digits, symbols, non-Latin letters
        // and empty labels all fall under '#'. For example, "maps" goes to 'M' and "2048" goes to
        // '#'. Sorting puts '#' ahead of 'A'.
        val groups = filtered.groupBy { it.label.firstOrNull()?.uppercaseChar().takeIf { c -> c in 'A'..'Z' } ?: '#' }
            .toSortedMap()
            .map { (letter, list) -> AppGroup(letter.toString(), list) }
        _state.update {
            it.copy(
                loading = false,
                recent = recent,
                groups = groups,
                letters = groups.map { g -> g.header },
            )
        }
    }

    /** Clones the picked app and reports a result message through [onResult]. */
    fun createClone(packageName: String, label: String, onResult: (String) -> Unit) {
        // A request made while another clone is running is dropped without calling onResult.
        if (_state.value.cloning != null) return
        viewModelScope.launch {
            _state.update { it.copy(cloning = label) }
            val result = engine.createClone(packageName)
            _state.update { it.copy(cloning = null) }
            // Slot 0 yields a plain message, and slot 2 reads "(copy 3)".
            onResult(
                result.fold(
                    onSuccess = { slot ->
                        if (slot == 0) "Cloned \"$label\"" else "Cloned \"$label\" (copy ${slot + 1})"
                    },
                    onFailure = { e -> "Couldn't clone $label: ${e.message}" },
                ),
            )
        }
    }
}
