/*
 * Shows a picker of installed apps from ChooseAppViewModel state, laid out as an optional recents
 * strip followed by lettered sections, with a search field, a letter rail and overlays for loading
 * and cloning. The screen flattens state.recent and state.groups into one list of rows plus a map
 * from each group header to its row position, and the rail scrolls using that map. Picking an app
 * goes through cloneApp. Apps flagged by DetectionRegistry are parked in pendingRisk, which raises
 * a confirmation dialog, while all others go straight to createClone. The toast and onCloned run
 * from the callback given to createClone, and while state.cloning holds a label a translucent
 * overlay covers the content.
 */
package com.evronia.clone.ui.choose

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evronia.clone.engine.DetectionRegistry
import com.evronia.clone.engine.InstalledApp
import com.evronia.clone.ui.components.AppIcon
import com.evronia.clone.ui.theme.AbsTheme
import kotlinx.coroutines.launch

/**
 * Lets the user pick an installed app to clone, with search, a recents strip and a
 * letter fast-scroll rail.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChooseAppScreen(
    onBack: () -> Unit,
    onCloned: () -> Unit,
    model: ChooseAppViewModel = viewModel(),
) {
    // State is collected with lifecycle awareness, so the flow is only collected while the screen
    // is at least started; each new state value recomposes the screen.
    val state by model.state.collectAsStateWithLifecycle()
    // The hoisted list state is shared by the LazyColumn and the rail's jump handler, so a rail
    // tap scrolls the same list the user sees.
    val listState = rememberLazyListState()
    // scrollToItem is a suspend function, so rail taps need a coroutine scope tied to this
    // composition to launch it.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Build a flat list of rows: optional Recent block, then for each alphabet section a header
    // followed by its apps. This lets LazyColumn render one stream while we still know each
    // letter's row index for fast-scroll jumps.
    val (rows, sectionIndex) = remember(state.recent, state.groups) {
        // This block is recomputed only when recent or groups change by equality, so edits that
        // leave both equal do not rebuild the rows.
        val out = mutableListOf<Row>()
        val index = mutableMapOf<String, Int>() // letter -> first row index

        // The Recent block never gets an index entry, so it has no jump target; it only shifts
        // every letter's position up by one.
        if (state.recent.isNotEmpty()) {
            out.add(Row.RecentBlock(state.recent))
        }
        for (g in state.groups) {
            // Recording out.size before adding the header stores the header's own position. For
            // example, with recents plus group A of two apps and group B of one, rows become
            // RecentBlock, A, app, app, B, app, so A maps to 1 and B to 4. Without recents they
            // map to 0 and 3. If two groups share a header, the later one overwrites the earlier
            // position.
            index[g.header] = out.size
            out.add(Row.LetterHeader(g.header))
            for (a in g.apps) out.add(Row.AppRow(a))
        }
        // Returned as a Pair so the destructuring above gets both the rows and the letter index
        // from one remembered computation.
        out to index
    }

    // Detection-risk confirmation.
    val pendingRisk = remember { mutableStateOf<InstalledApp?>(null) }

    // The dialog exists only while pendingRisk holds an app, and dismissing, cancelling or
    // confirming all clear it. Confirming skips the registry check and calls createClone directly,
    // with the same toast and onCloned callback that cloneApp uses for unflagged apps.
    pendingRisk.value?.let { risky ->
        AlertDialog(
            onDismissRequest = { pendingRisk.value = null },
            containerColor = MaterialTheme.colorScheme.surface,
            title = { Text("${risky.label} may not work", color = AbsTheme.colors.heading) },
            text = {
                Text(
                    "This app is known to detect cloned or modified environments, so it may " +
                        "refuse to open inside ABS Clone. Try it anyway?",
                    color = AbsTheme.colors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingRisk.value = null
                    model.createClone(risky.packageName, risky.label) { msg ->
                        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                        // onCloned runs from the same callback as the toast, so it fires when
                        // createClone invokes that callback, not when the button is pressed.
                        onCloned()
                    }
                }) {
                    Text("Try anyway")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingRisk.value = null }) { Text("Cancel") }
            },
        )
    }

    // Recents and list rows share the same risk check through cloneApp.
    val itemContent = remember(rows, model, ctx, onCloned) { ChooseAppItemContent(rows, model, ctx, onCloned, pendingRisk) }

    // Read once so the scaffold, the top bar and the cloning overlay's translucent backdrop all
    // use the same background colour.
    val scaffoldBg = MaterialTheme.colorScheme.background

    // The top bar has an empty title and only a back button, which calls onBack directly.
    Scaffold(
        containerColor = scaffoldBg,
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = scaffoldBg,
                    navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
                    titleContentColor = AbsTheme.colors.heading,
                ),
            )
        },
    ) { pad ->
        Box(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize(),
        ) {
            // The search bar sits above the when block, so it stays visible in the loading, empty
            // and list states.
            Column(modifier = Modifier.fillMaxSize()) {
                // Search bar — always visible at top
                SearchBar(
                    query = state.query,
                    onQueryChange = { model.onQueryChange(it) },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )

                // Branch order matters. Loading wins even if rows already exist, and the empty
                // message appears only when loading is over and there are neither recents nor
                // groups.
                when {
                    state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    }
                    rows.isEmpty() -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "No apps match \"${state.query}\"",
                            color = AbsTheme.colors.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    else -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // The 28dp end padding leaves room on the right for the rail, which is
                        // drawn over the list in the same Box.
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = 16.dp, end = 28.dp, bottom = 24.dp),
                        ) {
                            // contentType lets the lazy list reuse compositions only between rows
                            // of the same kind. The row value is discarded here, and only the item
                            // scope and index reach itemContent, which was built from this same
                            // rows list.
                            itemsIndexed(rows, contentType = { _, r ->
                                when (r) {
                                    is Row.RecentBlock -> "recents"
                                    is Row.LetterHeader -> "header"
                                    is Row.AppRow -> "app"
                                }
                            }) { i, _ -> itemContent(this, i) }
                        }

                        // Fast-scroll rail — jump to each letter's first row.
                        if (state.letters.size > 1) {
                            // The rail appears only when letters has more than one entry. Tapping
                            // a letter with no entry in sectionIndex does nothing; otherwise the
                            // list snaps to that header without animation.
                            FastScrollRail(
                                letters = state.letters,
                                onLetter = { l ->
                                    sectionIndex[l]?.let { idx -> scope.launch { listState.scrollToItem(idx) } }
                                },
                                modifier = Modifier.align(Alignment.CenterEnd),
                            )
                        }
                    }
                }
            }

            // Cloning overlay — shown while createClone is in flight
            state.cloning?.let { label ->
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(scaffoldBg.copy(alpha = 0.85f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Because the overlay is drawn after the Column in the same Box, it sits on
                    // top of the list and fills it via matchParentSize. Its backdrop is 85 percent
                    // opaque, so the list shows faintly through.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                        Text(
                            "Cloning $label…",
                            modifier = Modifier.padding(top = 16.dp),
                            color = MaterialTheme.colorScheme.onBackground,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // This secondary line is fixed text and is shown for every clone, whatever
                        // the app.
                        Text(
                            "Setting up Play Services may take a moment",
                            modifier = Modifier.padding(top = 4.dp),
                            color = AbsTheme.colors.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Clones [app] at once, or first asks through [warnApp] when the registry flags it as one that
 * may detect virtualization. Both paths end with the same toast and onCloned.
 */
internal fun cloneApp(
    warnApp: MutableState<InstalledApp?>,
    viewModel: ChooseAppViewModel,
    context: Context,
    onCloned: () -> Unit,
    app: InstalledApp,
) {
    // The check uses only the package name. A flagged app is stored in warnApp, and nothing is
    // cloned until the user confirms in the dialog the screen shows for it.
    if (DetectionRegistry.mayDetectVirtualization(app.packageName)) warnApp.value = app
    else {
        // Unflagged apps are cloned at once; the toast uses the given context and is followed by
        // onCloned when createClone invokes the callback.
        viewModel.createClone(app.packageName, app.label) { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            onCloned()
        }
    }
}

/**
 * The field is controlled. It shows the query passed in and reports every edit through
 * onQueryChange, so its text only changes when the caller feeds the new value back.
 */
@Composable
private fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    TextField(
        value = query,
        onValueChange = onQueryChange,
        placeholder = { Text("Search apps…") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // The clear button appears only while there is text, and it clears by sending an
                // empty string through the same callback as typing.
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(Icons.Default.Close, contentDescription = "Clear search")
                }
            }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        shape = RoundedCornerShape(16.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = AbsTheme.colors.sunken,
            unfocusedContainerColor = AbsTheme.colors.sunken,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * Horizontal strip of the given apps under a Recent heading; tapping a tile passes its app to
 * onClone.
 */
@Composable
internal fun RecentBlock(
    recent: List<InstalledApp>,
    onClone: (InstalledApp) -> Unit,
) {
    Column(modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)) {
        // Reuses the section heading composable, so the strip's title matches the letter headers
        // below it.
        LetterHeader("Recent")
        LazyRow(
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Each tile is a fixed 72dp column, and the whole tile is clickable, not just the plus
            // icon.
            itemsIndexed(recent) { _, app ->
                Column(
                    modifier = Modifier
                        .width(72.dp)
                        .clickable { onClone(app) },
                ) {
                    AppIcon(app.icon, app.label, Modifier.size(48.dp))
                    // Labels wrap to at most two lines and are ellipsized beyond that, which keeps
                    // tile heights bounded.
                    Text(
                        app.label,
                        modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The plus icon is only a visual cue; it has no click handler of its own and
                    // relies on the tile's clickable.
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "Clone ${app.label}",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .size(20.dp),
                    )
                }
            }
        }
    }
}

/**
 * Plain heading text in the primary colour, used both for letter sections and for the Recent
 * strip's title.
 */
@Composable
internal fun LetterHeader(letter: String) {
    Text(
        letter,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 4.dp),
    )
}

/**
 * One list entry: the app icon, its label and package name, and a round add button at the end that
 * calls onClick.
 */
@Composable
internal fun AppRow(
    app: InstalledApp,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(app.icon, app.label, Modifier.size(46.dp))
        // Weight 1f gives the text column all the width left after the icon and button, so long
        // names ellipsize instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                app.label,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The package name is shown under the label, which tells apart apps that share a
            // label.
            Text(
                app.packageName,
                color = AbsTheme.colors.muted,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Only the round button triggers onClick; the rest of the row is not clickable.
        Surface(
            modifier = Modifier.size(36.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary,
            onClick = onClick,
        ) {
            // Centres the plus icon inside the 36dp circle.
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = "Clone ${app.label}",
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}

/** Right-edge alphabet rail — tap a letter to jump to that section. */
@Composable
private fun FastScrollRail(
    letters: List<String>,
    onLetter: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here. The outer 2dp end padding sits outside the rounded translucent
    // background, while the inner padding is inside it, around the letters.
    Column(
        modifier = modifier
            .padding(end = 2.dp)
            .background(
                AbsTheme.colors.sunken.copy(alpha = 0.6f),
                shape = RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Any entry equal to Recent is dropped, so the rail lists only the remaining entries in
        // the order given. Each tap passes the letter text to onLetter as the lookup key.
        letters.filter { it != "Recent" }.forEach { l ->
            Text(
                l,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .clickable { onLetter(l) }
                    .padding(horizontal = 4.dp),
            )
        }
    }
}
