/*
 * Builds the Home screen. It shows a four-column grid with folders first and the loose clones
 * after them, fed from the view model's state, which is refreshed on every resume. Beside that
 * state the screen keeps its own UI state: the arrange toggle, the clone whose sheet is open, the
 * open folder's id, and a local copy of the loose-clone order that the drag callback rewrites. A
 * tap launches a clone through launchClone. A long press stores the clone in selected, which shows
 * CloneSheet, a step-by-step sheet that calls view model actions and reports through the snackbar.
 * The image-picker launcher lives here, because the sheet closes before the picked image returns.
 */
package com.evronia.clone.ui.home

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evronia.clone.ui.components.AppIcon
import com.evronia.clone.ui.theme.AbsTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sh.calvin.reorderable.rememberReorderableLazyGridState

/**
 * Joins package name and user id with '#'. Two clones of one package (say userId 0 and 1)
 * therefore get distinct keys. The grid item keys, the drag callback's index lookup and the
 * in-folder check all compare clones through this string.
 */
private fun cloneKey(c: CloneUi) = "${c.packageName}#${c.userId}"

/**
 * The clones and folders in a grid. A tap launches a clone, a long press opens its sheet, and
 * arrange mode drags the loose clones into a new order.
 */
@Composable
fun HomeScreen(
    onOpenChooseApp: () -> Unit,
    onOpenDataManager: () -> Unit,
    onOpenVault: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenSettings: () -> Unit,
    viewModel: HomeViewModel = viewModel(),
) {
    // Collected with lifecycle awareness, so the screen only follows the view model's state while
    // its lifecycle is at least STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This scope belongs to the composition, so any snackbar coroutine started from it is
    // cancelled when HomeScreen leaves the composition.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Messages from the view model callbacks and the sheet actions all pass through here. Each
    // message is shown from its own coroutine in this scope.
    val say: (String) -> Unit = { msg -> scope.launch { showCloneSnackbar(snackbar, msg) } }
    val arrangeMode = remember { mutableStateOf(false) }
    // A non-null value is what makes CloneSheet appear below. Setting it back to null closes the
    // sheet.
    val selected = remember { mutableStateOf<CloneUi?>(null) }
    // Holds only the folder id. The folder itself is looked up from fresh state on each
    // composition.
    val openFolderId = remember { mutableStateOf<Long?>(null) }
    // Local copy of the loose clones, which the drag callback replaces. It is keyed on
    // state.rootClones, so any new list from the view model (after a refresh, rename or move)
    // resets it and drops the local drag order.
    val orderedClones = remember(state.rootClones) { mutableStateOf(state.rootClones) }
    val gridState = rememberLazyGridState()
    // Called as a dragged tile passes another item. Both items are found by key in the current
    // local order, and the dragged one is moved to the target's slot. For example, [A, B, C] with
    // A dragged onto C gives fromIndex 0 and toIndex 2; removeAt(0) leaves [B, C], and add(2, A)
    // gives [B, C, A].
    val reorderState = rememberReorderableLazyGridState(gridState) { from, to ->
        orderedClones.value = orderedClones.value.toMutableList().apply {
            val fromIndex = indexOfFirst { cloneKey(it) == from.key }
            val toIndex = indexOfFirst { cloneKey(it) == to.key }
            // A key that matches no clone, such as a folder's "folder#…" key, gives -1. In that
            // case the list is copied without change and no move happens.
            if (fromIndex >= 0 && toIndex >= 0) add(toIndex, removeAt(fromIndex))
        }
    }

    // Kept here, not in the sheet, which is gone by the time the picked image comes back.
    val iconTarget = remember { mutableStateOf<CloneUi?>(null) }
    // GetContent returns null when the user backs out of the picker. The result is applied only if
    // there is a URI and the clone stored in iconTarget is still set.
    val pickIcon = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val clone = iconTarget.value
        if (uri != null && clone != null) viewModel.setIcon(clone, uri, say)
    }

    // Refreshes on every resume, so a clone made in Choose app shows when Home comes back.
    LifecycleResumeEffect(viewModel) {
        // Runs each time the screen's lifecycle reaches RESUMED, including the first time it is
        // shown.
        viewModel.refresh()
        // The effect block has to return a pause-or-dispose result; it is built here from the
        // effect's scope.
        HomeScreenPauseOrDispose(this)
    }

    // Folder contents are included, so instance numbering counts every clone of a package,
    // wherever that clone sits.
    val allClones = state.rootClones + state.folders.flatMap { it.clones }
    // Returns 0 (no badge) when a package has fewer than two clones. Otherwise it returns the
    // clone's 1-based position in UserIdComparator order. For example, with three clones of one
    // package, the one sorted second gets 2.
    val instanceNumberOf: (CloneUi) -> Int = { clone ->
        val same = allClones.filter { it.packageName == clone.packageName }.sortedWith(UserIdComparator())
        if (same.size < 2) 0 else same.indexOfFirst { it.userId == clone.userId } + 1
    }

    // In the top bar, the first action flips arrange mode; its icon shows Check while the mode is
    // on and Edit otherwise. The other actions and the floating button only call the navigation
    // callbacks.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ABS Clone", color = AbsTheme.colors.heading) },
                actions = {
                    IconButton(onClick = { arrangeMode.value = !arrangeMode.value }) {
                        if (arrangeMode.value) Icon(Icons.Filled.Check, "Done arranging")
                        else Icon(Icons.Filled.Edit, "Arrange")
                    }
                    IconButton(onClick = onOpenDataManager) { Icon(Icons.Filled.Info, "Data manager") }
                    IconButton(onClick = onOpenVault) { Icon(Icons.Filled.Lock, "Vault") }
                    IconButton(onClick = onOpenNotifications) { Icon(Icons.Filled.Notifications, "Notifications") }
                    IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, "Settings") }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onOpenChooseApp) { Icon(Icons.Filled.Add, "Add clone") }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            when {
                // The spinner shows only while loading with nothing to show. If a refresh runs
                // while clones already exist, the grid stays visible.
                state.loading && state.isEmpty -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // This branch is the empty state once loading has finished. Its button opens the
                // same Choose app flow as the floating button.
                state.isEmpty -> Column(
                    Modifier.align(Alignment.Center).padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("No clones yet", color = AbsTheme.colors.heading, style = MaterialTheme.typography.titleMedium)
                    Text("Clone an installed app to run a second copy of it.", Modifier.padding(top = 8.dp),
                        color = AbsTheme.colors.muted, textAlign = TextAlign.Center)
                    Button(onClick = onOpenChooseApp, Modifier.padding(top = 16.dp)) { Text("Add a clone") }
                }
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    state = gridState,
                    contentPadding = PaddingValues(12.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Folders come first. Their keys are built from the folder id with a "folder#"
                    // prefix, so they stay separate from clone keys and the drag callback never
                    // matches them.
                    items(
                        count = state.folders.size,
                        key = GridItemKey({ "folder#${(it as FolderUi).id}" }, state.folders),
                        contentType = GridItemContentType({ "folder" }, state.folders),
                    ) { i -> FolderGridItem(state.folders, openFolderId)(this, i) }
                    if (arrangeMode.value) {
                        // maxLineSpan makes the hint take a full row of the four-column grid, so
                        // the clones start on a fresh row below it.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text("Long-press and drag to reorder", Modifier.padding(8.dp),
                                color = AbsTheme.colors.muted, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    // The grid draws the local order, not state.rootClones, so each drag step
                    // shows at once.
                    val clones = orderedClones.value
                    items(
                        count = clones.size,
                        key = GridItemKey({ cloneKey(it as CloneUi) }, clones),
                        contentType = GridItemContentType({ "clone" }, clones),
                    ) { i ->
                        HomeScreenGridItemContent(
                            clones, reorderState, instanceNumberOf, viewModel, context, scope,
                            arrangeMode, orderedClones, snackbar, selected,
                        )(this, i)
                    }
                }
            }
        }
    }

    // The dialog shows only while openFolderId names a folder in the current state. Any null or
    // unmatched id shows nothing. Long-pressing a clone inside the dialog opens the same clone
    // sheet as on the grid.
    state.folders.firstOrNull { it.id == openFolderId.value }?.let { folder ->
        OpenFolderDialog(folder, viewModel, instanceNumberOf,
            onLaunch = { launchClone(viewModel, context, scope, snackbar, it) },
            onLongClick = { selected.value = it },
            onDismiss = { openFolderId.value = null })
    }
    // inFolder decides whether the sheet offers "Take out of folder". It is worked out by
    // comparing cloneKey against every folder's clones.
    selected.value?.let { clone ->
        val inFolder = state.folders.any { f -> f.clones.any { cloneKey(it) == cloneKey(clone) } }
        CloneSheet(clone, inFolder, viewModel, context, say,
            onPickIcon = { iconTarget.value = clone; pickIcon.launch("image/*") }) { selected.value = null }
    }
}

/** Launches [clone] through the view model; a failure message goes to the snackbar. */
internal fun launchClone(
    viewModel: HomeViewModel,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    clone: CloneUi,
) {
    // Launch failures go through the same snackbar path as say, on the caller's scope.
    viewModel.launch(clone) { msg -> scope.launch { showCloneSnackbar(snackbar, msg) } }
}

/**
 * One clone tile: icon with an optional instance badge, label and a Boost tag. In reorder mode the
 * tile has no click handling, so touches reach orderHandleModifier for dragging. While dragging,
 * the background turns sunken and the icon fades.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CloneTile(
    clone: CloneUi,
    onLaunch: () -> Unit,
    onLongClick: () -> Unit,
    inReorderMode: Boolean,
    isDragging: Boolean,
    orderHandleModifier: Modifier,
    instanceNumber: Int,
) {
    // Launch on tap and the sheet on long press exist only outside reorder mode. This keeps a long
    // press from both opening the sheet and starting a drag.
    val click = if (inReorderMode) Modifier else Modifier.combinedClickable(onClick = onLaunch, onLongClick = onLongClick)
    // Clip comes before background so the fill takes the rounded shape. The drag handle and click
    // modifiers come after both, so the whole rounded tile is the touch target.
    Column(
        Modifier.padding(4.dp).clip(RoundedCornerShape(12.dp))
            .background(if (isDragging) AbsTheme.colors.sunken else MaterialTheme.colorScheme.background)
            .then(orderHandleModifier).then(click).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            AppIcon(clone.icon, clone.label, Modifier.size(52.dp).alpha(if (isDragging) 0.7f else 1f))
            // A number of 0 means the package has a single clone, so no badge is drawn. Otherwise
            // the number sits on the icon's bottom-end corner.
            if (instanceNumber > 0) {
                Text("$instanceNumber", Modifier.align(Alignment.BottomEnd)
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp)).padding(horizontal = 5.dp),
                    color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
            }
        }
        Text(clone.label, Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The tag is shown only when the clone's boost flag is set; it has no tap action of its
        // own.
        if (clone.boost) Text("Boost", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Folder tile: a 52 dp box previewing the folder's clones, with the name below it. A tap runs
 * [onClick].
 */
@Composable
internal fun FolderTile(folder: FolderUi, onClick: () -> Unit) {
    Column(
        Modifier.padding(4.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.size(52.dp).background(AbsTheme.colors.sunken, RoundedCornerShape(14.dp)).padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // At most the first four clones are shown, two per row. Three clones give rows of 2
            // and 1, and an empty folder shows an empty box.
            folder.clones.take(4).chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    pair.forEach { AppIcon(it.icon, it.label, Modifier.size(20.dp)) }
                }
            }
        }
        Text(folder.name, Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Shows a folder's clones as tiles, three per row, in a dialog. It has Close and Delete folder
 * buttons, and an empty folder shows a message in place of the tiles.
 */
@Composable
private fun OpenFolderDialog(
    folder: FolderUi,
    viewModel: HomeViewModel,
    instanceNumberOf: (CloneUi) -> Int,
    onLaunch: (CloneUi) -> Unit,
    onLongClick: (CloneUi) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(folder.name, color = AbsTheme.colors.heading) },
        text = {
            if (folder.clones.isEmpty()) Text("This folder is empty.", color = AbsTheme.colors.muted)
            else Column {
                // Each row is filled with equal-weight boxes. For example, five clones give rows
                // [3] and [2], and the second row gets one empty box.
                folder.clones.chunked(3).forEach { row ->
                    Row {
                        row.forEach { c ->
                            Box(Modifier.weight(1f)) {
                                // Tiles here are never in reorder mode or dragging and have no
                                // drag handle. The badge uses the same instanceNumberOf as the
                                // grid, so the numbers match.
                                CloneTile(c, { onLaunch(c) }, { onLongClick(c) }, false, false, Modifier, instanceNumberOf(c))
                            }
                        }
                        // Filler boxes keep a short last row's tiles the same width as full rows,
                        // rather than stretching them.
                        repeat(3 - row.size) { Box(Modifier.weight(1f)) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = {
            TextButton(onClick = { viewModel.deleteFolder(folder.id); onDismiss() }) { Text("Delete folder") }
        },
    )
}

/** What the clone sheet is asking for besides its list of actions. */
private enum class SheetStep { ACTIONS, RENAME, FOLDER, NEW_FOLDER, REMOVE }

/**
 * Sheet for one clone, run as a small state machine on step. ACTIONS shows the bottom sheet, and
 * each other step replaces it with a dialog. Every dismiss and every finished action calls
 * [onClose], which ends the whole flow rather than going back to ACTIONS.
 */
@Composable
private fun CloneSheet(
    clone: CloneUi,
    inFolder: Boolean,
    viewModel: HomeViewModel,
    context: Context,
    say: (String) -> Unit,
    onPickIcon: () -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on the clone, so opening the sheet for another clone starts again at ACTIONS with
    // empty text.
    var step by remember(clone) { mutableStateOf(SheetStep.ACTIONS) }
    var text by remember(clone) { mutableStateOf("") }

    when (step) {
        SheetStep.ACTIONS -> ModalBottomSheet(onDismissRequest = onClose) {
            Row(Modifier.padding(horizontal = 24.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                AppIcon(clone.icon, clone.label, Modifier.size(40.dp))
                Text(clone.label, Modifier.padding(start = 12.dp), color = AbsTheme.colors.heading,
                    style = MaterialTheme.typography.titleMedium)
            }
            // Label–action pairs, drawn in this order. Rename fills the field with the current
            // label before switching step. Change icon hands off to the picker held by HomeScreen
            // and then closes.
            val actions = listOf(
                "Rename" to { text = clone.label; step = SheetStep.RENAME },
                "Change icon" to { onPickIcon(); onClose() },
                (if (clone.boost) "Boost: on" else "Boost: off") to {
                    // toggleBoost returns the new boost state, and that value picks the message.
                    // The label flag read earlier is not reused.
                    val on = viewModel.toggleBoost(clone)
                    say(if (on) "Boost on for ${clone.label}" else "Boost off for ${clone.label}")
                    onClose()
                },
                "Move to folder" to { step = SheetStep.FOLDER },
                "Move to vault" to {
                    // Moving to the vault needs a stored PIN. Without one, the user is only told
                    // to set one, and the sheet still closes.
                    if (viewModel.hasPin()) {
                        viewModel.moveToVault(clone)
                        say("Moved ${clone.label} to the vault")
                    } else say("Set a PIN in the Vault first")
                    onClose()
                },
                "Add to home screen" to { CloneShortcuts.pin(context, clone); onClose() },
                "Remove" to { step = SheetStep.REMOVE },
            )
            actions.forEach { (label, action) ->
                ListItem(headlineContent = { Text(label) }, modifier = Modifier.clickable(onClick = action))
            }
            // Bottom spacer so the last action is not drawn against the sheet's edge.
            Box(Modifier.padding(bottom = 24.dp))
        }
        // The entered text goes to rename unchanged, even when blank. The field's hint describes
        // what a blank name does.
        SheetStep.RENAME -> AlertDialog(
            onDismissRequest = onClose,
            title = { Text("Rename") },
            text = {
                OutlinedTextField(text, { text = it }, singleLine = true,
                    supportingText = { Text("Leave blank to use the app's name") })
            },
            confirmButton = { TextButton(onClick = { viewModel.rename(clone, text); onClose() }) { Text("Save") } },
            dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        )
        SheetStep.FOLDER -> AlertDialog(
            onDismissRequest = onClose,
            title = { Text("Move to folder") },
            text = {
                Column(Modifier.fillMaxWidth()) {
                    // The folder list is read from the view model each time this dialog composes.
                    // Picking a folder moves the clone there and closes the flow.
                    viewModel.folders().forEach { f ->
                        ListItem(headlineContent = { Text(f.name) },
                            modifier = Modifier.clickable { viewModel.moveToFolder(clone, f.id); onClose() })
                    }
                    ListItem(headlineContent = { Text("New folder…") },
                        modifier = Modifier.clickable { text = ""; step = SheetStep.NEW_FOLDER })
                    // Passing null as the folder id to moveToFolder takes the clone out of its
                    // folder. This option appears only when the clone is currently in one.
                    if (inFolder) {
                        ListItem(headlineContent = { Text("Take out of folder") },
                            modifier = Modifier.clickable { viewModel.moveToFolder(clone, null); onClose() })
                    }
                }
            },
            confirmButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        )
        // text was cleared when this step was chosen, so the rename text does not carry over.
        // Create makes the folder and moves the clone in one call.
        SheetStep.NEW_FOLDER -> AlertDialog(
            onDismissRequest = onClose,
            title = { Text("New folder") },
            text = { OutlinedTextField(text, { text = it }, singleLine = true, label = { Text("Folder name") }) },
            confirmButton = {
                TextButton(onClick = { viewModel.createFolderAndMove(clone, text); onClose() }) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        )
        // Remove runs only from this confirmation. Its result messages go through say.
        SheetStep.REMOVE -> AlertDialog(
            onDismissRequest = onClose,
            title = { Text("Remove ${clone.label}?") },
            text = { Text("The clone and all its data will be deleted.") },
            confirmButton = {
                TextButton(onClick = { viewModel.removeClone(clone, say); onClose() }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        )
    }
}
