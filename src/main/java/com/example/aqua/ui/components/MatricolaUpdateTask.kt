/*
 * Sends a new serial number for a marker's meter, together with the session's user id, username
 * and level, and reports the outcome with toasts. On success the callback receives the new value
 * and the edit dialog closes. On rejection or an exception the dialog stays open, so the user can
 * retry. The saving flag is cleared in finally on every path.
 */
package com.example.aqua.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.aqua.model.MapMarkerData
import com.example.aqua.model.MatricolaRequest
import com.example.aqua.network.RetrofitClient
import com.example.aqua.network.Session

internal class MatricolaUpdateTask(
    private val marker: MapMarkerData,
    private val nuovaMatricola: String,
    private val onMatricolaUpdated: (String) -> Unit,
    private val context: Context,
    private val showMatricolaEditState: MutableState<Boolean>,
    private val isSavingMatricolaState: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            val response = RetrofitClient.instance.updateMatricola(
                MatricolaRequest(
                    idContatore   = marker.id,
                    matricola     = nuovaMatricola,
                    idUtente      = Session.idUtente,
                    username      = Session.username,
                    idLivello     = Session.idLivello
                )
            )
            // Needs an HTTP 2xx and success == true in the body; either one alone counts as
            // failure.
            if (response.isSuccessful && response.body()?.success == true) {
                onMatricolaUpdated(nuovaMatricola)
                showMatricolaEditState.value = false
                Toast.makeText(context, "Matricola aggiornata", Toast.LENGTH_SHORT).show()
            } else {
                // Shows the server's own message when the body has one, otherwise a generic error
                // text.
                val message = response.body()?.message
                    ?: "Errore aggiornamento matricola"
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Every exception is reported as a network error; the dialog is not closed.
            Toast.makeText(context, "Errore di rete", Toast.LENGTH_LONG).show()
        } finally {
            isSavingMatricolaState.value = false
        }
    }
}
