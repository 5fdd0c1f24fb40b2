/*
 * Renders one lazy-grid cell: it looks up the clone at the given index, wraps it in a reorderable
 * item keyed by package name and user id, and draws a CloneTile. In arrange mode the tile gets a
 * long-press drag handle that saves the order when a drag stops. Otherwise a tap launches the
 * clone and a long press stores it in selectedState.
 */
package com.evronia.clone.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyGridState

internal class HomeScreenGridItemContent(
    private val items: List<CloneUi>,
    private val reorderState: ReorderableLazyGridState,
    private val instanceNumberOf: (CloneUi) -> Int,
    private val viewModel: HomeViewModel,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val arrangeModeState: MutableState<Boolean>,
    private val orderedClonesState: MutableState<List<CloneUi>>,
    private val snackbar: SnackbarHostState,
    private val selectedState: MutableState<CloneUi?>,
) {

    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // items[index] throws if the index is out of range, so the grid's item count must come
        // from this same list.
        val clone = items[index]
        with(itemScope) {
            // The key joins package name and user id, so a package under user 0 keys as "pkg#0"
            // and under user 10 as "pkg#10", keeping the same app in two users distinct while
            // dragging.
            ReorderableItem(
                state = reorderState,
                key = "${clone.packageName}#${clone.userId}",
            ) { isDragging ->
                val inReorderMode = arrangeModeState.value
                val instanceNumber = instanceNumberOf(clone)
                val orderHandleModifier =
                    if (!inReorderMode) {
                        // Outside arrange mode no drag handle is attached to the tile.
                        Modifier
                    } else {
                        // Remembering keeps one lambda across recompositions, and it reads
                        // orderedClonesState only when the drag stops, so the list saved is the
                        // order at that moment.
                        val saveOrder = remember(viewModel) {
                            { viewModel.saveCloneOrder(orderedClonesState.value) }
                        }
                        Modifier.longPressDraggableHandle(
                            onDragStopped = saveOrder,
                        )
                    }
                // The clone is a key, so a changed item gets a fresh lambda rather than one that
                // still holds the old clone.
                val launch = remember(context, viewModel, coroutineScope, clone) {
                    { launchClone(viewModel, context, coroutineScope, snackbar, clone) }
                }
                val openSheet = remember(clone) { { selectedState.value = clone } }
                CloneTile(
                    clone = clone,
                    onLaunch = launch,
                    onLongClick = openSheet,
                    inReorderMode = inReorderMode,
                    isDragging = isDragging,
                    orderHandleModifier = orderHandleModifier,
                    instanceNumber = instanceNumber,
                )
            }
        }
    }

}
