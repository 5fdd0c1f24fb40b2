/*
 * Renders one folder cell of a lazy grid by looking up the folder at the given index and showing
 * its tile with a click action.
 */
package com.evronia.clone.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Grid cell for one folder; clicking the tile opens that folder.
class FolderGridItem(
    private val items: List<FolderUi>,
    private val openFolderState: MutableState<Long?>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {

        val f = items[index]
        // Keying remember on f rebuilds the action only when a different folder lands at this
        // index.
        val openFolder = remember(f) { OpenFolderAction(f, openFolderState) }

        FolderTile(folder = f, onClick = openFolder)
    }
}
