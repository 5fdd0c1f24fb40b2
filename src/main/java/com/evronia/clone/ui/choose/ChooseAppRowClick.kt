/*
 * Click handler bound to one row, cloning that row's app through cloneApp with the captured state.
 */
package com.evronia.clone.ui.choose

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evronia.clone.engine.InstalledApp

internal class ChooseAppRowClick(
    private val row: Row,
    private val warnApp: MutableState<InstalledApp?>,
    private val viewModel: ChooseAppViewModel,
    private val context: Context,
    private val onCloned: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Row must be an AppRow, or this cast throws.
        val app = (row as Row.AppRow).app
        cloneApp(warnApp, viewModel, context, onCloned, app)
    }
}
