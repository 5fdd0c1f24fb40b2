/*
 * Renders one lazy-list entry by position, choosing a composable by Row subtype: a recent-apps
 * block, a letter header or a single app row. Both clone callbacks go to cloneApp with the same
 * captured state, and remember keeps them across recompositions.
 */
package com.evronia.clone.ui.choose

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evronia.clone.engine.InstalledApp

internal class ChooseAppItemContent(
    private val items: List<Row>,
    private val viewModel: ChooseAppViewModel,
    private val context: Context,
    private val onCloned: () -> Unit,
    private val warnApp: MutableState<InstalledApp?>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        when (row) {
            is Row.RecentBlock -> {
                // The lambda takes the app as its argument, so it does not depend on the row and
                // is not keyed on it.
                val onClone = remember(viewModel, context, onCloned) {
                    { app: InstalledApp ->
                        cloneApp(warnApp, viewModel, context, onCloned, app)
                    }
                }
                RecentBlock(
                    recent = row.apps,
                    onClone = onClone,
                )
            }
            is Row.LetterHeader -> {
                LetterHeader(row.letter)
            }
            is Row.AppRow -> {
                val app = row.app
                // Row is a key because the lambda captures the row's app.
                val onClick = remember(viewModel, context, onCloned, row) {
                    { cloneApp(warnApp, viewModel, context, onCloned, app) }
                }
                AppRow(app = app, onClick = onClick)
            }
        }
    }
}
