/*
 * Drives the app's screen flow from one remembered Screen value: each screen's callback replaces
 * it, leading from login, optionally through a password change, to the map, whose callback returns
 * to login. Coil image requests use the OkHttp client from RetrofitClient.
 */
package com.example.aqua

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.example.aqua.network.RetrofitClient
import com.example.aqua.ui.ChangePasswordScreen
import com.example.aqua.ui.LoginScreen
import com.example.aqua.ui.MapScreen
import com.example.aqua.ui.theme.AquaTheme

class MainActivity : ComponentActivity(), ImageLoaderFactory {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            AquaTheme {
                // Held with remember, so this value survives recomposition but resets to Login
                // whenever the activity is recreated.
                var screen by remember { mutableStateOf<Screen>(Screen.Login) }
                when (val s = screen) {
                    // An isFirstLog of 1 sends the user to the password change first; any other
                    // value goes straight to the map.
                    Screen.Login -> LoginScreen { userId, isFirstLog, idComune ->
                        screen = if (isFirstLog == 1) Screen.ChangePassword(userId, idComune) else Screen.Map(idComune)
                    }
                    is Screen.ChangePassword -> ChangePasswordScreen(s.userId) { screen = Screen.Map(s.idComune) }
                    is Screen.Map -> MapScreen(s.idComune) { screen = Screen.Login }
                }
            }
        }
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .okHttpClient { RetrofitClient.getOkHttpClient() }
            .build()
    }
}
