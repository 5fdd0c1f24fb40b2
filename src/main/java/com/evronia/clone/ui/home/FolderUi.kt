package com.evronia.clone.ui.home

/** A folder with its member clones. */
data class FolderUi(
    val id: Long,
    val name: String,
    val clones: List<CloneUi>,
)
