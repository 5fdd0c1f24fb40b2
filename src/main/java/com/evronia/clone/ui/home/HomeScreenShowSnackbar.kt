/*
 * Suspending action that shows msg in the snackbar host and returns only once the snackbar is
 * dismissed.
 */
package com.evronia.clone.ui.home

import androidx.compose.material3.SnackbarHostState

private class HomeScreenShowSnackbar(
    private val snackbar: SnackbarHostState,
    private val msg: String,
) {
    suspend operator fun invoke() {
        snackbar.showSnackbar(msg)
    }
}
