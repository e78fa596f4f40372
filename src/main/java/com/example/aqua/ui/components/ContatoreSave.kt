/*
 * Saves the edits from the meter form to the server for the given comune and, on success, returns
 * an updated marker copy through onContatoreUpdated. It builds the request from the form plus the
 * marker's reading or error code, calls updateContatore, then closes the edit dialog and shows a
 * short confirmation. A failure shows the server's message or a fallback text. A thrown exception
 * shows a network-error toast. isSavingContatore is reset in every outcome.
 */
package com.example.aqua.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.aqua.model.MapMarkerData
import com.example.aqua.model.UpdateContatoreRequest
import com.example.aqua.network.RetrofitClient
import com.google.android.gms.maps.model.LatLng

internal suspend fun saveContatore(
    marker: MapMarkerData,
    data: ContatoreFormData,
    idComune: Int,
    onContatoreUpdated: (MapMarkerData) -> Unit,
    context: Context,
    showContatoreEdit: MutableState<Boolean>,
    isSavingContatore: MutableState<Boolean>
) {
    try {
        // These are vals without initializers, so each when branch must assign both exactly once,
        // and the compiler checks this.
        val mcAttualiToSend: String
        val idErroreToSend: String

        // An error code takes precedence over the current reading; at most one of them is sent
        when {
            marker.idErrore != null -> {
                mcAttualiToSend = ""
                idErroreToSend = marker.idErrore.toString()
            }
            marker.mcAttuali.isNotEmpty() -> {
                mcAttualiToSend = marker.mcAttuali
                idErroreToSend = ""
            }
            else -> {
                mcAttualiToSend = ""
                idErroreToSend = ""
            }
        }

        val request = UpdateContatoreRequest(
            idContatore = marker.id,
            nrUtenza = data.nrUtenza,
            indirizzoUtenza = data.indirizzoUtenza,
            codPiva = data.codPiva,
            utente = data.utente,
            matricola = data.matricola,
            lat = data.lat.takeIf { it.isNotBlank() },
            lng = data.lng.takeIf { it.isNotBlank() },
            mcAttuali = mcAttualiToSend,
            idErrore = idErroreToSend
        )
        val resp = RetrofitClient.instance.updateContatore(idComune, request = request)
        // Success needs both an HTTP 2xx status and success == true in the body; a 2xx with a null
        // body or success false takes the error branch.
        if (resp.isSuccessful && resp.body()?.success == true) {
            // An unparsable value such as "45,2" keeps the marker's old latitude; latitude and
            // longitude fall back independently.
            val newLat = data.lat.toDoubleOrNull() ?: marker.position.latitude
            val newLng = data.lng.toDoubleOrNull() ?: marker.position.longitude
            // mcAttuali and idErrore are left unchanged; title mirrors the address and snippet
            // mirrors the user.
            val updated = marker.copy(
                nrUtenza = data.nrUtenza,
                title = data.indirizzoUtenza,
                indirizzoUtenza = data.indirizzoUtenza,
                codPiva = data.codPiva,
                matricola = data.matricola,
                snippet = data.utente,
                utente = data.utente,
                position = LatLng(newLat, newLng)
            )
            onContatoreUpdated(updated)
            showContatoreEdit.value = false
            Toast.makeText(context, "Contatore aggiornato", Toast.LENGTH_SHORT).show()
        } else {
            val errMsg = resp.body()?.message ?: "Errore aggiornamento contatore"
            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Errore di rete", Toast.LENGTH_LONG).show()
    } finally {
        isSavingContatore.value = false
    }
}
