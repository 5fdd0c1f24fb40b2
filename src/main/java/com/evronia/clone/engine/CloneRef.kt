package com.evronia.clone.engine

/** A clone instance reference: one user-space inside the engine. */
data class CloneRef(
    val packageName: String,
    val userId: Int,
)
