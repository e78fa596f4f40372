/*
 * Login-screen tests: a successful login fills Session and reaches the map, a refusal shows the
 * server's message, an incomplete form sends nothing, a first login forces a password change, and
 * logout clears the session.
 */
package com.example.aqua

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import com.example.aqua.network.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun successStoresTheUserAndOpensTheMap() {
        openMap()
        assertEquals(5, Session.idUtente)
        assertEquals("mario", Session.username)
        assertEquals(2, Session.idLivello)
        // The login body is JSON and carries the password under "password".
        assertTrue(sent("login.php").single().contains("\"password\":\"pwd\""))
    }

    @Test
    fun refusalShowsTheServerMessage() {
        route("login.php", """{"success":false,"message":"Password errata"}""")
        login()
        waitForText("Password errata")
    }

    @Test
    fun anEmptyFieldSendsNothing() {
        type("Username", "mario")
        click("Accedi")
        waitForText("Inserisci username e password")
        // The missing password is rejected on the device, before any request reaches the server.
        assertTrue(requests.isEmpty())
    }

    @Test
    fun firstLoginChangesThePasswordThenOpensTheMap() {
        // isFirstLog 1 sends the user to the password change before the map loads.
        route("login.php", """{"success":true,"message":"ok","user_id":5,"username":"mario","idComune":7,"idLivello":2,"isFirstLog":1}""")
        route("change_password.php", """{"success":true,"message":"Password aggiornata"}""")
        route("idComune=7", """{"success":true,"message":"ok","contatori":[]}""")
        login()
        waitForText("Primo accesso")
        type("Nuova password", "segreta")
        type("Conferma password", "segreta")
        click("Salva password")
        waitForText("Coda: 0")
        assertEquals("""{"user_id":5,"new_password":"segreta"}""", sent("change_password.php").single())
    }

    @Test
    fun logoutGoesBackToLogin() {
        openMap()
        compose.onNode(hasContentDescription("Esci")).performClick()
        waitForText("Accedi")
        // Logout resets the user id in Session to 0.
        assertEquals(0, Session.idUtente)
    }
}
