/*
 * Records a change of the meter's holder (voltura) on the server and, on success, passes back a
 * marker copy with the new user and tax code. It then closes the voltura dialog and confirms with
 * a toast. A rejected call shows the server message or a fallback, and an exception shows a
 * network error. isSavingVoltura is always cleared.
 */
package com.example.aqua.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.aqua.model.MapMarkerData
import com.example.aqua.model.VolturaRequest
import com.example.aqua.network.RetrofitClient

internal suspend fun saveVoltura(
    idComune: Int,
    marker: MapMarkerData,
    nuovoUtente: String,
    nuovoCodPiva: String,
    onContatoreUpdated: (MapMarkerData) -> Unit,
    context: Context,
    showVoltura: MutableState<Boolean>,
    isSavingVoltura: MutableState<Boolean>
) {
    try {
        val request = VolturaRequest(
            idContatore = marker.id,
            utente = nuovoUtente,
            codPiva = nuovoCodPiva
        )
        val resp = RetrofitClient.instance.voltura(idComune, request = request)
        if (resp.isSuccessful && resp.body()?.success == true) {
            // Only the holder fields change; snippet mirrors the user, as in the meter-edit save.
            val updated = marker.copy(
                snippet = nuovoUtente,
                utente = nuovoUtente,
                codPiva = nuovoCodPiva
            )
            onContatoreUpdated(updated)
            showVoltura.value = false
            Toast.makeText(context, "Voltura registrata", Toast.LENGTH_SHORT).show()
        } else {
            val errMsg = resp.body()?.message ?: "Errore voltura"
            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Errore di rete", Toast.LENGTH_LONG).show()
    } finally {
        isSavingVoltura.value = false
    }
}
