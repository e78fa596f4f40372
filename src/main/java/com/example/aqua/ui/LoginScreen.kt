/*
 * The login form, plus the layout, field and button it shares with the password-change screen. A
 * login is checked locally first, then sends the trimmed user name and the unchanged password in a
 * coroutine. On an accepted reply the user is stored in Session before onLoginSuccess runs, so
 * whatever that opens can already read it. Any failure keeps the form open with a message, and
 * isLoading disables the button between the click and the reply.
 */
package com.example.aqua.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.aqua.model.LoginRequest
import com.example.aqua.network.RetrofitClient
import com.example.aqua.network.Session
import com.example.aqua.ui.theme.CoralAccent
import com.example.aqua.ui.theme.OceanAccent
import com.example.aqua.ui.theme.OceanDeep
import com.example.aqua.ui.theme.OceanOnPrimary
import com.example.aqua.ui.theme.OceanOnSurface
import com.example.aqua.ui.theme.OceanPrimary
import kotlinx.coroutines.launch

/** Username and password; on success the user is kept in [Session] and handed on as (userId, isFirstLog, idComune). */
@Composable
fun LoginScreen(onLoginSuccess: (userId: Int, isFirstLog: Int, idComune: Int) -> Unit) {
    // Bound to the composition, so leaving the screen cancels a login that is still running.
    val scope = rememberCoroutineScope()
    // remember keeps the typed text across recompositions, but not across a configuration change
    // such as rotation.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }

    fun login() {
        // Stops blank input before any request. The user name is trimmed when sent, but the
        // password is sent exactly as typed, so spaces in it count.
        if (username.isBlank() || password.isBlank()) {
            error = "Inserisci username e password"
            return
        }
        // Set before the coroutine starts, so the button turns off on the same frame as the click.
        isLoading = true
        scope.launch {
            try {
                val resp = RetrofitClient.instance.login(LoginRequest(username.trim(), password))
                val body = resp.body()
                // Accepted only with HTTP 2xx, success true and a non-null user_id. A successful
                // reply that lacks user_id is treated as a failure and shows its message.
                if (resp.isSuccessful && body?.success == true && body.user_id != null) {
                    // Missing fields fall back: the name to the trimmed input, idLivello to 0.
                    // Session is set first so that the callback's target sees the user.
                    Session.set(body.user_id, body.username ?: username.trim(), body.idLivello ?: 0)
                    // Absent isFirstLog and idComune are passed on as 0. For example, a reply
                    // without idComune hands on (user_id, isFirstLog, 0).
                    onLoginSuccess(body.user_id, body.isFirstLog ?: 0, body.idComune ?: 0)
                } else {
                    // Retrofit leaves body() null for a non-2xx response, so an HTTP error shows
                    // the default text rather than a server message.
                    error = body?.message ?: "Login non riuscito"
                }
            } catch (_: Exception) {
                // Any exception in the request or parsing shows this single message.
                error = "Errore di rete"
            } finally {
                // Runs on every path, so the button comes back even after a failure.
                isLoading = false
            }
        }
    }

    CredentialsColumn(title = "Aqua", subtitle = "Accedi per continuare") {
        CredentialField("Username", username, isPassword = false) { username = it }
        CredentialField("Password", password) { password = it }
        error?.let { Text(it, color = CoralAccent, style = MaterialTheme.typography.bodySmall) }
        SubmitButton("Accedi", isLoading, ::login)
    }
}

/** The centred column that the login and password screens share. */
@Composable
internal fun CredentialsColumn(title: String, subtitle: String, content: @Composable () -> Unit) {
    // spacedBy with a vertical alignment both puts 16dp between children and centres the whole
    // group within the screen height.
    Column(
        modifier = Modifier.fillMaxSize().background(OceanDeep).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null content description keeps this purely decorative icon out of accessibility
        // services.
        Icon(Icons.Filled.WaterDrop, null, modifier = Modifier.size(56.dp), tint = OceanAccent)
        Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = OceanOnSurface)
        // The subtitle uses the title's colour at 70% opacity, so it reads as secondary.
        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = OceanOnSurface.copy(alpha = 0.7f))
        // The callers' fields and button follow the header with the same 16dp spacing.
        content()
    }
}

/**
 * isPassword defaults to true, so only the username field opts out of masking. onValueChange comes
 * last so that callers can pass it as a trailing lambda.
 */
@Composable
internal fun CredentialField(label: String, value: String, isPassword: Boolean = true, onValueChange: (String) -> Unit) {
    // singleLine keeps Enter from adding a newline to a credential.
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(14.dp)
    )
}

@Composable
internal fun SubmitButton(label: String, isLoading: Boolean, onClick: () -> Unit) {
    // Disabled while loading, so repeated taps cannot start a second request.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = !isLoading,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = OceanPrimary)
    ) {
        // The spinner takes the label's place inside the same 52dp-high button, so the layout does
        // not shift.
        if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = OceanOnPrimary, strokeWidth = 2.dp)
        else Text(label, fontWeight = FontWeight.SemiBold)
    }
}
