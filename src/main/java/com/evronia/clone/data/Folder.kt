package com.evronia.clone.data

/** A user folder for organizing clones. */
data class Folder(val id: Long, val name: String)
