package com.example.aqua.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.aqua.model.AppDatabase
import com.example.aqua.model.CensimentoEntity
import com.example.aqua.model.ErroreEntity
import com.example.aqua.model.MapMarkerData
import com.example.aqua.network.RetrofitClient
import com.example.aqua.network.Session

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reports [errore] for [marker] to the server. If the server does not confirm
 * the report, or the request fails, the report is stored locally instead.
 * In every case the confirmation state is cleared and [isSendingError] is reset.
 */
suspend fun sendErrorReport(
    marker: MapMarkerData,
    errore: ErroreEntity,
    onErrorComplete: (Int) -> Unit,
    context: Context,
    db: AppDatabase,
    errorToConfirm: MutableState<ErroreEntity?>,
    isSendingError: MutableState<Boolean>
) {
    // The outer try exists only for the finally below, so the flag is reset even if the local
    // insert in the catch throws.
    try {
        try {
            // Ids are sent as plain-text multipart parts alongside the session fields.
            val response = RetrofitClient.instance.reportError(
                marker.id.toString().toRequestBody("text/plain".toMediaType()),
                errore.idErrore.toString().toRequestBody("text/plain".toMediaType()),
                Session.asPartMap()
            )
            // Both HTTP success and the body's success flag are required; a missing body counts as
            // a rejection and is saved locally.
            if (response.isSuccessful && response.body()?.success == true) {
                onErrorComplete(errore.idErrore)
                errorToConfirm.value = null
                Toast.makeText(context, "Errore segnalato", Toast.LENGTH_SHORT).show()
                // Returning skips the local save; the finally block still resets isSendingError.
                return
            }
            // Server rejected — fall through to local save
            db.censimentoDao().insert(
                CensimentoEntity(
                    waypointId        = marker.id,
                    idErrore          = errore.idErrore
                )
            )
            errorToConfirm.value = null
            Toast.makeText(context, "Salvato offline", Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            // Request failed — keep the report locally
            db.censimentoDao().insert(
                CensimentoEntity(
                    waypointId        = marker.id,
                    idErrore          = errore.idErrore
                )
            )
            errorToConfirm.value = null
            Toast.makeText(context, "Salvato offline", Toast.LENGTH_LONG).show()
        }
    } finally {
        isSendingError.value = false
    }
}
