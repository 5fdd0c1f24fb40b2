/*
 * Scrolls the given list state to a fixed index, suspending while it runs.
 */
package com.evronia.clone.ui.choose

import androidx.compose.foundation.lazy.LazyListState

internal class ChooseAppScrollToItem(
    private val listState: LazyListState,
    private val index: Int,
) {
    suspend fun run() {
        listState.scrollToItem(index)
    }
}
