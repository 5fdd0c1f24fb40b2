/*
 * Draws one row of the vault list and hands its two gestures to VaultViewModel: a tap on the row
 * launches the clone, and the Unhide button takes it out of the vault.
 */
package com.evronia.clone.ui.vault

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evronia.clone.ui.components.AppIcon
import com.evronia.clone.ui.home.CloneUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A vaulted clone: tap launches it, the action takes it out of the vault. */
@Composable
fun VaultCloneItem(clone: CloneUi, model: VaultViewModel, scope: CoroutineScope, snackbarHostState: SnackbarHostState) {
    ListItem(
        headlineContent = { Text(clone.label) },
        leadingContent = { AppIcon(clone.icon, clone.label, Modifier.size(40.dp)) },
        trailingContent = { TextButton(onClick = { model.removeFromVault(clone) }) { Text("Unhide") } },
        modifier = Modifier.clickable {
            // showSnackbar suspends until the snackbar is dismissed, so each failure message is
            // shown in its own coroutine in the caller's scope and the click returns at once.
            model.launch(clone) { msg -> scope.launch { snackbarHostState.showSnackbar(msg) } }
        },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
    )
}
