/*
 * Holds the vault screen's loading flag and its list of clones.
 */
package com.evronia.clone.ui.vault

import com.evronia.clone.ui.home.CloneUi

data class VaultUiState(
    val loading: Boolean = true,
    val clones: List<CloneUi> = emptyList(),
)
