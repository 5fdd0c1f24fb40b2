/*
 * Renders one clone's row for the data screen: icon, a single-line label, the clone's data size as
 * a short readable string, and a Clear button. The row holds no state of its own. [ctx] is used
 * only to format the size, and tapping Clear calls [onClear] directly, with no confirmation step
 * in between.
 */
package com.evronia.clone.ui.data

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evronia.clone.ui.components.AppIcon
import com.evronia.clone.ui.theme.AbsTheme

/** One clone's row: icon, label, data size and a clear action. */
@Composable
fun DataManagerItem(item: DataItem, ctx: Context, onClear: () -> Unit) {
    // The row fills the width, and its children are centred vertically. This keeps the 40 dp icon,
    // the two-line text column and the button on one line.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(item.icon, item.label, Modifier.size(40.dp))
        // weight(1f) makes the text column take all the width left over, which pushes the Clear
        // button to the row's end.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // A long label is cut to one line with an ellipsis, so the row height stays fixed.
            Text(item.label, color = AbsTheme.colors.heading, style = MaterialTheme.typography.bodyLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // formatShortFileSize turns the raw byte count into a short size string with a unit,
            // using the context's locale.
            Text(Formatter.formatShortFileSize(ctx, item.sizeBytes), color = AbsTheme.colors.muted,
                style = MaterialTheme.typography.labelMedium)
        }
        TextButton(onClick = onClear) { Text("Clear") }
    }
}
