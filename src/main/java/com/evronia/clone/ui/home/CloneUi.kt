package com.evronia.clone.ui.home

import android.graphics.drawable.Drawable

/** Display data for one cloned app. */
data class CloneUi(
    val packageName: String,
    val userId: Int,
    val label: String,
    val icon: Drawable?,
    val boost: Boolean = false,
)
