/*
 * Drives MainActivity end to end under Robolectric on a fixed phone-sized screen: it logs in,
 * searches, opens the first result and prints the semantics tree after each step. The two helpers
 * work as a pair. waitFor blocks until some node contains a given text, and show then waits for
 * idle and prints every root, because popups and dialogs form roots of their own.
 */
package com.example.aqua

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Not part of the suite: starts MainActivity under Robolectric against the server that RetrofitClient
 * points at (the stand-in in stubs/ by default), logs in, finds a meter and prints each screen.
 * mvn test -Dtest=TryApp [-Daqua.user=mario -Daqua.password=aqua123 -Daqua.search=Rossi]
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TryApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun show(step: String) {
        compose.waitForIdle()
        println("── $step ──")
        // Reads the root count first, then fetches each root again by index, because printToString
        // needs a node interaction rather than a fetched node.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach {
            println(compose.onAllNodes(isRoot())[it].printToString())
        }
    }

    /**
     * Polls for up to 15 000 ms, and the test fails if no node containing the text appears by
     * then.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun run() {
        show("login")
        // System properties override the default credentials, for example -Daqua.user on the
        // command line.
        compose.onNodeWithText("Username").performTextInput(System.getProperty("aqua.user") ?: "mario")
        compose.onNodeWithText("Password").performTextInput(System.getProperty("aqua.password") ?: "aqua123")
        compose.onNodeWithText("Accedi").performClick()
        // The map screen shows a text containing Coda:, so seeing it means the login response has
        // been handled.
        waitFor("Coda:")
        show("map")
        compose.onNodeWithText("Cerca utente, nr. utenza o matricola").performTextInput(System.getProperty("aqua.search") ?: "Rossi")
        // Search result rows contain the " · " separator, so this waits until at least one result
        // is listed.
        waitFor(" · ")
        show("search")
        // Several rows may match, so the first one in tree order is tapped.
        compose.onAllNodesWithText(" · ", substring = true).onFirst().performClick()
        waitFor("Censimento")
        show("sheet")
    }
}
