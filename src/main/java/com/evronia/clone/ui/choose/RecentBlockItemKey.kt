/*
 * Builds lazy-list keys for the recent apps by passing each index and its app to key.
 */
package com.evronia.clone.ui.choose

import com.evronia.clone.engine.InstalledApp

internal class RecentBlockItemKey(
    private val key: (Int, InstalledApp) -> Any,
    private val items: List<InstalledApp>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        val app = items[i]
        return key(i, app)
    }
}
