/*
 * Click action that stores the folder's id in openFolderState, replacing any id held there before.
 */
package com.evronia.clone.ui.home

import androidx.compose.runtime.MutableState

internal class OpenFolderAction(
    private val folder: FolderUi,
    private val openFolderState: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        openFolderState.value = folder.id
    }
}
