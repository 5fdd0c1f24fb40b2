/*
 * Zero-argument click handler that passes its fixed app to onClone.
 */
package com.evronia.clone.ui.choose

import com.evronia.clone.engine.InstalledApp

internal class RecentBlockClick(
    private val onClone: (InstalledApp) -> Unit,
    private val app: InstalledApp,
) : () -> Unit {
    override fun invoke() {
        onClone(app)
    }
}
