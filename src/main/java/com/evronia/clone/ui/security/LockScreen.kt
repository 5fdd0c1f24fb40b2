/*
 * Shows a full-screen PIN gate. Typed input is reduced to digits, and only pressing Unlock checks
 * it against SecurityStore. A correct PIN calls [onUnlock]. A wrong one clears the field and shows
 * an error. [subtitle] is the caller's text under the heading.
 */
package com.evronia.clone.ui.security

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evronia.clone.data.SecurityStore
import com.evronia.clone.ui.theme.AbsTheme

/** Full-screen PIN entry; [onUnlock] runs only once SecurityStore accepts the PIN. */
@Composable
fun LockScreen(subtitle: String, onUnlock: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered, so one store instance is used across recompositions.
    val store = remember { SecurityStore(ctx) }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // The checks run in order: an empty PIN only sets an error and never reaches verifyPin, a
    // match calls onUnlock, and anything else clears the field. The screen does not leave by
    // itself; that is up to onUnlock.
    fun submit() {
        when {
            pin.isEmpty() -> error = "Enter your PIN"
            store.verifyPin(pin) -> onUnlock()
            else -> { error = "Wrong PIN"; pin = "" }
        }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(Icons.Filled.Lock, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
            Text("Locked", Modifier.padding(top = 16.dp),
                color = AbsTheme.colors.heading, style = MaterialTheme.typography.headlineMedium)
            Text(subtitle, Modifier.padding(top = 8.dp), color = AbsTheme.colors.muted,
                textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.filter(Char::isDigit); error = null },
                label = { Text("PIN") },
                singleLine = true,
                isError = error != null,
                supportingText = { error?.let { Text(it) } },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.padding(top = 24.dp).fillMaxWidth(),
            )
            // The button is the only path to submit; the keyboard has no done action wired here.
            Button(onClick = { submit() }, Modifier.padding(top = 8.dp)) { Text("Unlock") }
        }
    }
}
