package com.evronia.clone.ui.choose

import com.evronia.clone.engine.InstalledApp

/** What the Choose App screen shows; [cloning] holds the label of the app being cloned. */
data class ChooseAppUiState(
    val query: String = "",
    val loading: Boolean = true,
    val recent: List<InstalledApp> = emptyList(),
    val groups: List<AppGroup> = emptyList(),
    val cloning: String? = null,
    /** The fast-scroll rail's letters, one per group. */
    val letters: List<String> = emptyList(),
)
