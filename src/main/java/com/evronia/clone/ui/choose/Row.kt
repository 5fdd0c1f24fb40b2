/*
 * Kinds of entries in a list that mixes letter headers, single apps and a block of recent apps.
 */
package com.evronia.clone.ui.choose

import com.evronia.clone.engine.InstalledApp

sealed interface Row {
    data class LetterHeader(val letter: String) : Row
    data class AppRow(val app: InstalledApp) : Row
    data class RecentBlock(val apps: List<InstalledApp>) : Row
}
