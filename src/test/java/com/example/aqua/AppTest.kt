/*
 * Base class for UI tests that run MainActivity under Robolectric against a local mock HTTP
 * server. Subclasses register canned answers with route, drive the screen through the text-based
 * helpers, and check what was sent with sent. openMap and openSheet chain these into the usual
 * path of login, map and meter sheet. Each test gets a fresh server and, after it, a reset
 * database singleton.
 */
package com.example.aqua

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.aqua.model.AppDatabase
import com.example.aqua.network.RetrofitClient
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** MainActivity against a server the test owns: each route answers the requests whose path and query contain its key. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val server = MockWebServer()
    /**
     * The map keeps insertion order, so dispatch tries keys in the order they were first
     * registered. Registering a key again replaces its answer but keeps its place.
     */
    val routes = linkedMapOf<String, (RecordedRequest) -> MockResponse>()
    /**
     * The server's dispatcher thread writes to this list while the test thread reads it, hence the
     * copy-on-write list.
     */
    val requests = CopyOnWriteArrayList<Pair<RecordedRequest, String>>()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A request body can be read only once, so it is saved next to the request for
                // sent to return.
                requests += request to request.body.readUtf8()
                // The path includes the query string, which is why keys such as "idComune=7"
                // match. A request that no key matches gets 404.
                return routes.entries.firstOrNull { request.path!!.contains(it.key) }?.value?.invoke(request)
                    ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Points the app's Retrofit client at the mock server; "/" gives the base URL its trailing
        // slash.
        RetrofitClient.baseUrl = server.url("/").toString()
    }

    @After
    fun stopServer() {
        server.shutdown()
        // Clears the static database singleton through reflection, so the next test opens a fresh
        // database instead of this one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    fun route(key: String, body: String, code: Int = 200) {
        routes[key] = { json(body, code) }
    }

    /** Bodies of the requests whose path contains [key]. */
    fun sent(key: String) = requests.filter { it.first.path!!.contains(key) }.map { it.second }

    fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // Play services answers on the main looper from its own thread, which the Compose wait alone may not run.
    fun waitForToast(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun login(user: String = "mario", password: String = "pwd") {
        type("Username", user)
        type("Password", password)
        click("Accedi")
    }

    /** Logs in and opens the map of comune 7, whose meters and fault list the server gives. */
    fun openMap() {
        route("login.php", """{"success":true,"message":"ok","user_id":5,"username":"mario","idComune":7,"idLivello":2,"isFirstLog":0}""")
        route("idComune=7", """{"success":true,"message":"ok","contatori":[$METER_1,${METER_2.replace("IMG_URL", server.url("/img/2.jpg").toString())}]}""")
        route("errori=1", """{"success":true,"message":"ok","errori":[{"idErrore":3,"descrizioneErrore":"Contatore rotto"},{"idErrore":9,"descrizioneErrore":"Utenza chiusa"}]}""")
        login()
        // The queue counter appears on the map screen, so it shows the map is open, and 0 means
        // nothing was queued.
        waitForText("Coda: 0")
        compose.waitUntil(10_000) { sent("errori=1").isNotEmpty() }
        compose.waitForIdle()
    }

    /** Finds the meter by its holder and opens its sheet. */
    fun openSheet(holder: String = "Rossi Anna") {
        // Only the first word of the holder is typed into the search. The result row is then found
        // by the full holder followed by " ·".
        type("Cerca utente, nr. utenza o matricola", holder.substringBefore(' '))
        waitForText("$holder ·")
        compose.onNode(hasText("$holder ·", substring = true)).performClick()
        waitForText("Censimento")
    }

    companion object {
        /**
         * In openMap, METER_2's IMG_URL is replaced with a path on the mock server, so its photo
         * request can be observed.
         */
        const val METER_1 = """{"idContatore":1,"nrUtenza":"U001","indirizzoUtenza":"Via Roma 1","codPiva":"RSSNNA","utente":"Rossi Anna","matricola":"M-100","lat":41.9,"lng":12.5,"dataLetturaPrec":"2025-01-10","mcLetturaPrec":"120","mcAttuali":"","dataLetturaAttuale":"","img":""}"""
        const val METER_2 = """{"idContatore":2,"nrUtenza":"U002","indirizzoUtenza":"Via Po 2","codPiva":"BNCLCU","utente":"Bianchi Luca","matricola":"M-200","lat":41.9,"lng":12.5,"dataLetturaPrec":"2025-01-10","mcLetturaPrec":"80","mcAttuali":"","dataLetturaAttuale":"","img":"IMG_URL"}"""
    }
}
