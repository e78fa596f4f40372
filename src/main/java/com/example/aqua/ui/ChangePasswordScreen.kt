/*
 * A first-login form that checks locally that the two entries match, then sends the new password
 * for userId. The request runs in a coroutine bound to this composition. onDone is called only
 * when the server reports success; any other result shows a message and keeps the user on the
 * form. isLoading disables the button from the click until the reply arrives.
 */
package com.example.aqua.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.example.aqua.model.ChangePasswordRequest
import com.example.aqua.network.RetrofitClient
import com.example.aqua.ui.theme.CoralAccent
import kotlinx.coroutines.launch

/** First login: the user sets a new password, then [onDone] opens the map. */
@Composable
fun ChangePasswordScreen(userId: Int, onDone: () -> Unit) {
    // Bound to the composition, so a request still in flight is cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }

    // Checks run in order and stop at the first failure. Two blank fields therefore show the
    // empty-password message rather than the mismatch message, and no request is sent in either
    // case.
    fun save() {
        when {
            password.isBlank() -> error = "Inserisci la nuova password"
            password != confirm -> error = "Le password non coincidono"
            else -> {
                isLoading = true
                scope.launch {
                    try {
                        val resp = RetrofitClient.instance.changePassword(ChangePasswordRequest(userId, password))
                        // Success needs both an HTTP 2xx and success == true in the body. A 2xx
                        // with no body, or with success false, falls through to the message
                        // branch.
                        if (resp.isSuccessful && resp.body()?.success == true) onDone()
                        else error = resp.body()?.message ?: "Errore cambio password"
                    } catch (_: Exception) {
                        // Any thrown exception ends here, including one from parsing the reply,
                        // and it always shows the same network text.
                        error = "Errore di rete"
                    } finally {
                        // Also runs after onDone, so the button is enabled again whatever the
                        // outcome.
                        isLoading = false
                    }
                }
            }
        }
    }

    CredentialsColumn(title = "Cambio password", subtitle = "Primo accesso: scegli una nuova password") {
        CredentialField("Nuova password", password) { password = it }
        CredentialField("Conferma password", confirm) { confirm = it }
        // The last failure message stays visible until the next failure replaces it.
        error?.let { Text(it, color = CoralAccent, style = MaterialTheme.typography.bodySmall) }
        // Passed as a function reference, so each click reads the password and confirm values
        // current at that moment.
        SubmitButton("Salva password", isLoading, ::save)
    }
}
