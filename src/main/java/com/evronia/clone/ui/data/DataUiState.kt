/*
 * Immutable snapshot the data screen renders, with the list and its byte total.
 */
package com.evronia.clone.ui.data

data class DataUiState(
    val loading: Boolean = true,
    val items: List<DataItem> = emptyList(),
    val totalBytes: Long = 0L,
)
