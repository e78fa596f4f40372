/*
 * Builds a request from the form data, sends it for idComune, and reports the result with toasts;
 * on success it hides the add form and reloads the markers, and it always clears the saving flag
 * at the end.
 */
package com.example.aqua.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.aqua.model.AddContatoreRequest
import com.example.aqua.model.MapMarkerData
import com.example.aqua.network.RetrofitClient
import com.example.aqua.ui.components.ContatoreFormData

suspend fun addContatoreAndReload(
    data: ContatoreFormData,
    idComune: Int,
    context: Context,
    showAddContatore: MutableState<Boolean>,
    markers: MutableState<List<MapMarkerData>>,
    isSavingContatore: MutableState<Boolean>
) {
    try {
        // Blank optional fields are sent as null, so an empty or whitespace-only lat becomes null
        // instead of "".
        val req = AddContatoreRequest(
            data.nrUtenza,
            data.indirizzoUtenza,
            data.codPiva,
            data.utente,
            data.matricola,
            data.lat.takeIf { it.isNotBlank() },
            data.lng.takeIf { it.isNotBlank() },
            data.dataLetturaPrec.takeIf { it.isNotBlank() },
            data.mcLetturaPrec.takeIf { it.isNotBlank() }
        )

        // il secondo parametro usa il valore predefinito
        val resp = RetrofitClient.instance.addContatore(idComune, request = req)

        // Both an HTTP success code and success == true in the body are needed; a missing body
        // goes to the else branch.
        if (resp.isSuccessful && resp.body()?.success == true) {
            showAddContatore.value = false
            Toast.makeText(context, "Contatore aggiunto", Toast.LENGTH_SHORT).show()
            loadMarkers(idComune, markers)
        } else {
            Toast.makeText(
                context,
                resp.body()?.message ?: "Errore creazione contatore",
                Toast.LENGTH_LONG
            ).show()
        }

    } catch (_: Exception) {
        Toast.makeText(context, "Errore di rete", Toast.LENGTH_LONG).show()
    } finally {
        isSavingContatore.value = false
    }
}
