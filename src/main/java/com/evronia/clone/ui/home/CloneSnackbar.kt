/*
 * Shows msg on the snackbar host, suspending until the snackbar is dismissed.
 */
package com.evronia.clone.ui.home

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCloneSnackbar(snackbar: SnackbarHostState, msg: String) {
    snackbar.showSnackbar(msg)
}
