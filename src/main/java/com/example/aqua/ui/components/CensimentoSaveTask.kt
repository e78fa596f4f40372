/*
 * Uploads a census reading for one map marker (the quantity, today's date and a photo) and saves
 * it in the local database as pending when the upload cannot be completed. run reads the photo URI
 * from shared Compose state, loads its bytes on the IO dispatcher, then sends a multipart request
 * that includes the session's user fields. On success it calls the completion and refresh
 * callbacks. On rejection or exception it inserts a CensimentoEntity and sets the pending flag.
 * Both paths close the census form.
 */
package com.example.aqua.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.aqua.model.AppDatabase
import com.example.aqua.model.CensimentoEntity
import com.example.aqua.model.MapMarkerData
import com.example.aqua.network.RetrofitClient
import com.example.aqua.network.Session
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class CensimentoSaveTask(
    private val context: Context,
    private val marker: MapMarkerData,
    private val quantita: String,
    private val onCensimentoComplete: (String, String) -> Unit,
    private val onRefreshMarker: () -> Unit,
    private val db: AppDatabase,
    private val photoUriState: MutableState<Uri?>,
    private val isSavingState: MutableState<Boolean>,
    private val isPendingState: MutableState<Boolean>,
    private val showCensimentoState: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // A photo must already be chosen before run is called; the same URI string is what the
            // offline record stores.
            val uri = photoUriState.value!!
            // Today as year-month-day with hyphens in Latin digits, sent with the upload and passed
            // to the callback.
            val dataCensimento = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // Reading the image happens off the main thread; a null result stops here with a
            // toast, before any network call and without an offline save, though finally still
            // clears the saving flag.
            val imageBytes = withContext(Dispatchers.IO) {
                loadImageBytes(context, uri)
            } ?: run {
                Toast.makeText(context, "Errore elaborazione foto", Toast.LENGTH_SHORT).show()
                return
            }
            // Each text value goes as a text/plain part; the image part is named from the marker
            // id, so id 42 gives photo_42.jpg.
            val response = RetrofitClient.instance.uploadImage(
                idContatore = marker.id.toString().toRequestBody("text/plain".toMediaType()),
                mcAttuali = quantita.toRequestBody("text/plain".toMediaType()),
                dataLetturaAttuale = dataCensimento.toRequestBody("text/plain".toMediaType()),
                image = MultipartBody.Part.createFormData("image", "photo_${marker.id}.jpg", imageBytes.toRequestBody("image/jpeg".toMediaType())),
                user = Session.asPartMap()
            )
            // Success needs both an HTTP 2xx status and success == true in the body, so a 200
            // whose body is missing or says false takes the offline branch.
            if (response.isSuccessful && response.body()?.success == true) {
                onCensimentoComplete(quantita, dataCensimento)
                onRefreshMarker()
                // The reading was accepted, so any earlier pending mark for this marker is
                // cleared.
                isPendingState.value = false
                showCensimentoState.value = false
                Toast.makeText(context, "Censimento inviato", Toast.LENGTH_SHORT).show()
            } else {
                // Upload rejected: keep the census locally so it can be sent later
                db.censimentoDao().insert(CensimentoEntity(waypointId = marker.id, quantita = quantita, photoUri = uri.toString()))
                isPendingState.value = true
                showCensimentoState.value = false
                Toast.makeText(context, "Salvato offline", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // A network or parsing failure is handled like a rejected upload: the reading is
            // stored for a later send.
            db.censimentoDao().insert(CensimentoEntity(waypointId = marker.id, quantita = quantita, photoUri = photoUriState.value!!.toString()))
            isPendingState.value = true
            showCensimentoState.value = false
            Toast.makeText(context, "Salvato offline", Toast.LENGTH_LONG).show()
        } finally {
            // Runs on every exit, including the early return for an unreadable photo, so the
            // saving indicator is always released.
            isSavingState.value = false
        }
    }
}
