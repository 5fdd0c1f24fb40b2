/*
 * Shows one screen that reads a state flow from DataManagerViewModel and renders its total byte
 * count, a loading bar and a list of per-clone rows. Tapping a row stores that row in the local
 * confirm state, which opens a confirmation dialog. Confirming calls the model's clear with a
 * callback that posts the returned message to a snackbar. The dialog is drawn outside the Scaffold
 * and appears whenever confirm is non-null. Dismissing, confirming and cancelling each reset
 * confirm to null.
 */
package com.evronia.clone.ui.data

import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evronia.clone.ui.theme.AbsTheme
import kotlinx.coroutines.launch

/**
 * Total data used by cloned apps, with a per-clone breakdown and a confirmation
 * dialog for clearing a clone's data.
 */
@Composable
fun DataManagerScreen(onBack: () -> Unit, model: DataManagerViewModel = viewModel()) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen only recomposes from new state while it is visible.
    val state by model.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // The host is remembered so the same snackbar host survives recomposition. The scope below is
    // needed because showSnackbar suspends, while the clear callback is a plain lambda.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Holds the row waiting for confirmation. Null means no dialog is shown.
    var confirm by remember { mutableStateOf<DataItem?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Data manager") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
                    titleContentColor = AbsTheme.colors.heading,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            Surface(
                modifier = Modifier.padding(16.dp).fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("Total used by clones", color = AbsTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
                    // formatShortFileSize turns the raw byte total into a short, locale-aware size
                    // string with a unit suffix, which is why the context is passed in.
                    Text(
                        Formatter.formatShortFileSize(ctx, state.totalBytes),
                        color = AbsTheme.colors.heading,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                }
            }

            // The bar only adds an indicator during loading. The list below still renders whatever
            // items the current state holds.
            if (state.loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.primary)
            }

            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // The key joins the package name and user id, so the same app cloned under two
                // users gets two distinct rows. For example, package "a" for user 10 keys as
                // "a#10". LazyColumn rejects duplicate keys, so this pair must be unique per item.
                items(state.items, key = { it.packageName + "#" + it.userId }) { item ->
                    DataManagerItem(item, ctx) { confirm = item }
                }
            }
        }
    }

    // The let captures the row that opened the dialog, so the confirm button clears that item. The
    // callback passed to clear may run later and launches the snackbar in the remembered scope.
    // Confirm is reset at once, without waiting for the clear to finish.
    confirm?.let { target ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text("Clear ${target.label}?", color = AbsTheme.colors.heading) },
            text = { Text("All data in this clone will be deleted. The app stays installed.") },
            confirmButton = {
                TextButton(onClick = {
                    model.clear(target) { msg -> scope.launch { snackbar.showSnackbar(msg) } }
                    confirm = null
                }) { Text("Clear data") }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Cancel") } },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}
