/*
 * Shows a dialog for setting a new PIN. Two digit-only fields collect the PIN and its
 * confirmation. Save checks length first and then equality. Only when both pass is the PIN written
 * through SecurityStore and [onPinSet] called. Cancel or an outside tap calls [onDismiss] and
 * stores nothing.
 */
package com.evronia.clone.ui.security

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.evronia.clone.data.SecurityStore

/**
 * Shortest PIN Save accepts. The confirmation field has no length check of its own, because it
 * must equal the PIN anyway.
 */
private const val MIN_PIN_LENGTH = 4

/** Asks a new PIN twice and stores it with SecurityStore before [onPinSet] runs. */
@Composable
fun SetPinDialog(onDismiss: () -> Unit, onPinSet: () -> Unit) {
    val ctx = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Set only by Save. Any edit in either field clears it.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Set PIN") },
        text = {
            Column {
                // Both fields are built from one list. The index decides which state an edit
                // writes to: 0 writes the PIN, 1 writes the confirmation.
                listOf("New PIN" to pin, "Confirm PIN" to confirm).forEachIndexed { i, (label, value) ->
                    OutlinedTextField(
                        value = value,
                        onValueChange = { v ->
                            val digits = v.filter(Char::isDigit)
                            if (i == 0) pin = digits else confirm = digits
                            error = null
                        },
                        label = { Text(label) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                when {
                    // Length is checked before equality. So "123" in both fields reports the
                    // length rule, while "1234" and "1235" report a mismatch.
                    pin.length < MIN_PIN_LENGTH -> error = "Use at least $MIN_PIN_LENGTH digits"
                    pin != confirm -> error = "PINs don't match"
                    else -> { SecurityStore(ctx).setPin(pin); onPinSet() }
                }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
