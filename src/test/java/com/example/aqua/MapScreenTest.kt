/*
 * Map-screen tests built on AppTest. Each test opens the map, registers answers for the endpoint
 * under test, works the meter sheet or toolbar, and then checks the toast, the visible text and
 * the exact body the server received. The camera is faked by answering the started capture intent
 * with a tiny JPEG. The offline queue is filled by writing rows straight into the database, so
 * both the direct sends and the queued path through sendQueuedCensimenti are covered.
 */
package com.example.aqua

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.core.content.FileProvider
import com.example.aqua.model.AppDatabase
import com.example.aqua.model.CensimentoEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MapScreenTest : AppTest() {
    private val ok = """{"success":true,"message":"ok"}"""

    private fun clickIcon(description: String) = compose.onNode(hasContentDescription(description)).performClick()

    /**
     * Inserts rows directly through the DAO, so the queue counter changes without going through
     * the sheet.
     */
    private fun queue(vararg rows: CensimentoEntity) = runBlocking {
        rows.forEach { AppDatabase.getDatabase(compose.activity).censimentoDao().insert(it) }
    }

    /** Answers the camera that [button] starts with a small JPEG written where it asked. */
    private fun takePhoto(button: String = "Scatta foto") {
        // FileProvider keeps its roots in a static cache, which outlives the previous test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The camera permission is granted first, so the button starts the capture intent instead
        // of a permission request.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        click(button)
        compose.waitForIdle()
        val started = shadowOf(compose.activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val uri = started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        compose.activity.contentResolver.openOutputStream(uri)!!.use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Delivers RESULT_OK for that intent, as a camera app would after saving the photo.
        shadowOf(compose.activity).receiveResult(started, Activity.RESULT_OK, null)
    }

    private fun recordReading(mc: String) {
        click("Censimento")
        takePhoto()
        waitForText("Foto acquisita")
        type("mc attuali *", mc)
        click("Invia")
    }

    @Test
    fun readingIsSentWithItsPhoto() {
        openMap()
        // This route is registered after openMap's routes, so a request that also matches an
        // earlier key still gets that key's answer.
        route("contatori.php", ok)
        openSheet()
        recordReading("150")
        waitForToast("Censimento inviato")
        waitForText("Lettura attuale: 150 mc")
        // Other requests also go to contatori.php, so the upload is picked out by its mcAttuali
        // field. The image part is named after meter 1.
        val upload = sent("contatori.php").last { it.contains("mcAttuali") }
        assertTrue(upload.contains("name=\"image\"; filename=\"photo_1.jpg\""))
        assertTrue(upload.contains("mario"))
    }

    @Test
    fun failedReadingIsQueuedThenSentWithTheQueue() {
        openMap()
        // A 500 answer makes the app keep the reading offline. Replacing the route below lets the
        // same reading go out with the queue.
        route("contatori.php", ok, code = 500)
        openSheet()
        recordReading("151")
        waitForToast("Salvato offline")
        waitForText("Coda: 1")
        waitForText("In coda di invio")

        route("contatori.php", ok)
        clickIcon("Invia coda")
        waitForText("Coda: 0")
        waitForToast("Coda inviata")
        assertTrue(sent("contatori.php").last { it.contains("mcAttuali") }.contains("151"))
    }

    @Test
    fun queueSendsEachRowByItsKindAndKeepsWhatFailed() {
        openMap()
        // Meter 1 holds a fault and meter 2 holds a closure with no photo, so sendQueued uses the
        // fault upload and the plain closure call. Only the closure is refused, which leaves one
        // waypoint queued.
        queue(CensimentoEntity(waypointId = 1, idErrore = 3), CensimentoEntity(waypointId = 2, chiusuraTipo = "sigillato"))
        waitForText("Coda: 2")
        route("chiusura_utenza.php", """{"success":false,"message":"no"}""")
        route("contatori.php", ok)
        clickIcon("Invia coda")
        waitForToast("Invio non riuscito per 1 contatori: restano in coda")
        waitForText("Coda: 1")
        assertTrue(sent("chiusura_utenza.php").single().contains("tipo=sigillato"))
        assertTrue(sent("contatori.php").any { it.contains("name=\"idErrore\"") })
        val left = runBlocking { AppDatabase.getDatabase(compose.activity).censimentoDao().getAllQueue() }
        assertEquals(listOf(2), left.map { it.waypointId })
    }

    @Test
    fun deletingTheQueueAsksFirst() {
        openMap()
        queue(CensimentoEntity(waypointId = 1, idErrore = 3))
        waitForText("Coda: 1")
        clickIcon("Elimina coda")
        // The prompt states how many rows will be deleted.
        waitForText("Eliminare i 1 elementi in coda?")
        click("Elimina")
        waitForText("Coda: 0")
        waitForToast("Coda eliminata correttamente")
    }

    @Test
    fun failedLocationLookupIsReportedAndTheMapStays() {
        openMap()
        // Location permission is granted so that the lookup itself runs and fails, instead of
        // stopping at a permission request. The map must still be showing afterwards.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        clickIcon("La mia posizione")
        waitForToast("Errore nel recupero della posizione")
        waitForText("Coda: 0")
    }

    @Test
    fun faultIsReportedFromTheServersList() {
        openMap()
        route("contatori.php", ok)
        openSheet()
        click("Segnala errore")
        waitForText("Contatore rotto")
        click("Contatore rotto")
        click("Conferma")
        waitForToast("Errore segnalato")
        waitForText("Errore: Contatore rotto")
        assertTrue(sent("contatori.php").last().contains("name=\"idErrore\""))
    }

    @Test
    fun offlineTheFaultListComesFromTheTableAndTheReportIsQueued() {
        openMap()
        // openMap already loaded the fault list. The failing answers here make the sheet use the
        // stored list and queue the report.
        route("errori=1", "", code = 500)
        route("contatori.php", ok, code = 500)
        openSheet()
        click("Segnala errore")
        waitForText("Contatore rotto")
        click("Contatore rotto")
        click("Conferma")
        waitForToast("Salvato offline")
        waitForText("Coda: 1")
    }

    @Test
    fun matricolaIsChanged() {
        openMap()
        route("contatore_matricola.php", ok)
        openSheet()
        click("Matricola")
        // The field starts filled with the current matricola, so it is cleared before typing.
        compose.onNodeWithText("Nuova matricola").performTextClearance()
        type("Nuova matricola", "M-999")
        click("Salva")
        waitForToast("Matricola aggiornata")
        waitForText("Matricola: M-999")
        // Session's user id, username and level are added to the matricola change.
        assertEquals(
            """{"idContatore":1,"matricola":"M-999","idUtente":5,"username":"mario","idLivello":2}""",
            sent("contatore_matricola.php").single()
        )
    }

    @Test
    fun meterIsAddedThenTheMapReloads() {
        openMap()
        route("add_contatore=1", """{"success":true,"message":"ok","idContatore":3}""")
        clickIcon("Aggiungi contatore")
        type("Nr. Utenza *", "U003")
        type("Indirizzo *", "Via Tevere 3")
        type("Cod. Fiscale / P.IVA *", "VRDUGO")
        type("Utente *", "Verdi Ugo")
        type("Matricola *", "M-300")
        click("Crea Contatore")
        waitForToast("Contatore aggiunto")
        // A second request for comune 7's meters is the map reloading after the add.
        compose.waitUntil(5_000) { sent("idComune=7").size == 2 }
        assertTrue(sent("add_contatore=1").single().contains("\"indirizzoUtenza\":\"Via Tevere 3\""))
    }

    @Test
    fun meterIsEdited() {
        openMap()
        route("update_contatore=1", ok)
        openSheet()
        click("Modifica")
        compose.onNodeWithText("Utente *").performTextClearance()
        type("Utente *", "Verdi Ugo")
        click("Salva Modifiche")
        waitForToast("Contatore aggiornato")
        waitForText("Verdi Ugo")
        // Coordinates are sent as strings, so the meter's 12.5 appears quoted.
        assertTrue(sent("update_contatore=1").single().contains("\"lng\":\"12.5\""))
    }

    @Test
    fun accountIsTransferred() {
        openMap()
        route("voltura=1", ok)
        openSheet()
        click("Voltura")
        type("Nuovo intestatario", "Verdi Ugo")
        type("Cod. Fiscale / P.IVA", "VRDUGO")
        click("Salva")
        waitForToast("Voltura registrata")
        waitForText("Verdi Ugo")
        assertEquals("""{"idContatore":1,"utente":"Verdi Ugo","codPiva":"VRDUGO"}""", sent("voltura=1").single())
    }

    @Test
    fun sealedMeterClosesTheAccount() {
        openMap()
        route("chiusura_utenza.php", ok)
        openSheet()
        click("Chiusura utenza")
        waitForText("Contatore sigillato")
        click("Contatore sigillato")
        waitForToast("Utenza chiusa")
        waitForText("Errore: Utenza chiusa")
        // A sealed meter closes without a photo and is sent as plain fields with tipo=sigillato.
        assertTrue(sent("chiusura_utenza.php").single().contains("idContatore=1&tipo=sigillato"))
    }

    @Test
    fun presentMeterClosesWithPhotoAndFinalMc() {
        openMap()
        route("chiusura_utenza.php", ok)
        openSheet()
        click("Chiusura utenza")
        waitForText("Contatore presente")
        // Here the closure button itself starts the camera, and the final mc field is filled in
        // after the photo.
        takePhoto("Contatore presente")
        waitForText("mc finali *")
        type("mc finali *", "777")
        click("Conferma Chiusura")
        waitForToast("Utenza chiusa")
        val body = sent("chiusura_utenza.php").single()
        assertTrue(body.contains("name=\"tipo\"") && body.contains("presente") && body.contains("777"))
        // The photo part is named after meter 1, as chiusura_1.jpg.
        assertTrue(body.contains("filename=\"chiusura_1.jpg\""))
    }

    @Test
    fun meterPhotoIsFetchedThroughTheAppsImageLoader() {
        openMap()
        openSheet("Bianchi Luca")
        // Meter 2's img points at the mock server, so a request for /img/2.jpg shows the sheet
        // loaded the photo through the app's image loader.
        compose.waitUntil(10_000) { requests.any { it.first.path == "/img/2.jpg" } }
    }
}
