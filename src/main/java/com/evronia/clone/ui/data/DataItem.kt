/*
 * Holds one package's label, icon and size for a user id.
 */
package com.evronia.clone.ui.data

import android.graphics.drawable.Drawable

data class DataItem(
    val packageName: String,
    val userId: Int,
    val label: String,
    val icon: Drawable?,
    val sizeBytes: Long,
)
