/*
 * Holds one app's package name, display label, optional icon and last-update time, which defaults
 * to 0.
 */
package com.evronia.clone.engine

import android.graphics.drawable.Drawable

data class InstalledApp(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    /** Last update time (ms). */
    val updatedAt: Long = 0L,
)
