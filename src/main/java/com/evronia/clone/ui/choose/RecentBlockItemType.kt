/*
 * Content-type function for the recent apps: an out-of-range index throws, and otherwise the type
 * is always null.
 */
package com.evronia.clone.ui.choose

import com.evronia.clone.engine.InstalledApp

internal class RecentBlockItemType(
    private val items: List<InstalledApp>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Items carry no content type.
        items[i]
        return null
    }
}
