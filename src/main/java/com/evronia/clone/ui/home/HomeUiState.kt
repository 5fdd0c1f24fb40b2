/*
 * Home screen state; defaults mean loading, and isEmpty needs both lists empty.
 */
package com.evronia.clone.ui.home

data class HomeUiState(
    val loading: Boolean = true,
    val folders: List<FolderUi> = emptyList(),
    val rootClones: List<CloneUi> = emptyList(),
) {
    val isEmpty: Boolean get() = folders.isEmpty() && rootClones.isEmpty()
}
