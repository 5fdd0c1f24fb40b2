/*
 * Adapts cloneApp into a one-argument function of InstalledApp, binding the warning state, view
 * model, context and callback given at construction.
 */
package com.evronia.clone.ui.choose

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evronia.clone.engine.InstalledApp

internal class ChooseAppCloneAction(
    private val warnApp: MutableState<InstalledApp?>,
    private val viewModel: ChooseAppViewModel,
    private val context: Context,
    private val onCloned: () -> Unit,
) : (InstalledApp) -> Unit {
    override fun invoke(app: InstalledApp) {
        cloneApp(warnApp, viewModel, context, onCloned, app)
    }
}
