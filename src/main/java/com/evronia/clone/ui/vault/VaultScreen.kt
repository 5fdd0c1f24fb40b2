/*
 * Shows a private vault of clones behind a PIN, in three stages chosen by local flags: a setup
 * prompt when no PIN exists, a `LockScreen` until it reports success, and then an app-lock switch,
 * a "Change PIN" row and the vaulted clone list from `VaultViewModel`. The `setPin` flag opens
 * `SetPinDialog` over whichever stage is showing. A successful PIN entry sets both `hasPin` and
 * `unlocked`, which moves straight to the list. Clone loading waits until `unlocked` turns true.
 */
package com.evronia.clone.ui.vault

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evronia.clone.data.SecurityStore
import com.evronia.clone.ui.security.LockScreen
import com.evronia.clone.ui.security.SetPinDialog
import com.evronia.clone.ui.theme.AbsTheme

@Composable
fun VaultScreen(onBack: () -> Unit, model: VaultViewModel = viewModel()) {
    val ctx = LocalContext.current
    val store = remember { SecurityStore(ctx) }
    // Read from the store once, on first composition. After that it changes only through the
    // dialog's success callback at the bottom.
    var hasPin by remember { mutableStateOf(store.hasPin()) }
    // This uses `remember`, not `rememberSaveable`, so the flag resets to false whenever this
    // composable leaves composition or the activity is recreated. The user must then unlock again.
    var unlocked by remember { mutableStateOf(false) }
    var setPin by remember { mutableStateOf(false) }
    // This is a local copy of the stored setting. The switch updates it together with the store,
    // so the UI never has to read the store again.
    var lockOn by remember { mutableStateOf(store.isAppLockEnabled()) }
    val vaultState by model.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on `unlocked`, so the effect runs once with false and does nothing. It runs again when
    // unlock succeeds, and `load()` is never called while the vault is locked.
    LaunchedEffect(unlocked) { if (unlocked) model.load() }

    // The order of the checks matters. Without a PIN there is nothing to unlock, so the setup
    // prompt comes before the lock screen.
    if (!hasPin) { SetupPrompt(onBack) { setPin = true }; }
    else if (!unlocked) { LockScreen("Unlock your private vault") { unlocked = true } }
    else {
        Scaffold(
            topBar = { TopAppBar(title = { Text("Vault") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
                    titleContentColor = AbsTheme.colors.heading)) },
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
            containerColor = MaterialTheme.colorScheme.background
        ) { pad ->
            Column(Modifier.padding(pad).fillMaxSize()) {
                ListItem(
                    headlineContent = { Text("App lock") },
                    supportingContent = { Text("Require PIN/biometric to open ABS Clone") },
                    trailingContent = { Switch(checked = lockOn, onCheckedChange = { store.setAppLock(it); lockOn = it }) },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background))
                // This row reuses the same dialog as first-time setup. Its success handler sets
                // `hasPin` and `unlocked`, which are both already true at this point.
                ListItem(headlineContent = { Text("Change PIN") },
                    modifier = Modifier.clickable { setPin = true },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background))
                HorizontalDivider(color = AbsTheme.colors.hairline)
                Text("Vaulted clones", Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                // Progress shows until the first load ends; an empty list then shows guidance
                // instead of an empty `LazyColumn`.
                if (vaultState.loading && vaultState.clones.isEmpty()) {
                    CircularProgressIndicator(Modifier.padding(16.dp).align(Alignment.CenterHorizontally))
                } else if (vaultState.clones.isEmpty()) {
                    Text("No clones in the vault yet. On Home, long-press a clone → \"Move to vault\".",
                        Modifier.padding(16.dp), color = AbsTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
                } else LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                    // Rows are keyed by package name plus user id, so one package cloned into two
                    // users, such as "a.b#0" and "a.b#10", gives two distinct keys. Every row
                    // receives the same coroutine scope and snackbar host.
                    items(vaultState.clones, key = { it.packageName + "#" + it.userId }) { c -> VaultCloneItem(c, model, scope, snackbarHostState) }
                }
            }
        }
    }
    // The dialog sits outside the if/else chain, so it draws over any of the three stages.
    // Dismissing it only clears `setPin`. Success also sets `hasPin` and `unlocked`, so a new PIN
    // skips the lock screen and triggers the load effect above.
    if (setPin) SetPinDialog({ setPin = false }) { setPin = false; hasPin = true; unlocked = true }
}

/**
 * This prompt holds no state of its own. The setup button only reports the click, and
 * `VaultScreen` decides when to show `SetPinDialog`.
 */
@Composable private fun SetupPrompt(onBack: () -> Unit, onSetupClick: () -> Unit) {
    // This top bar matches the unlocked screen's bar, but this scaffold has no snackbar host.
    Scaffold(topBar = { TopAppBar(title = { Text("Vault") },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
            navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
            titleContentColor = AbsTheme.colors.heading)) },
        containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Icon(Icons.Filled.Lock, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
            Text("Set up your vault", Modifier.padding(top = 16.dp),
                color = AbsTheme.colors.heading, style = MaterialTheme.typography.headlineMedium)
            Text("Create a PIN to hide selected clones behind a lock and optionally lock the whole app.",
                Modifier.padding(top = 8.dp), color = AbsTheme.colors.muted,
                textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            // The tap goes through `onSetupClick`, which in `VaultScreen` sets `setPin` so the
            // dialog opens over this prompt.
            TextButton(onSetupClick, Modifier.padding(top = 16.dp)) { Text("Set PIN") }
        }
    }
}
