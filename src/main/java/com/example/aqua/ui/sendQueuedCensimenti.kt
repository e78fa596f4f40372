/*
 * Drains the offline queue of census rows. Each row is sent by the private helper, which picks the
 * server call from the row's fields, and any failure or exception is recorded against the row's
 * waypoint. Afterwards only waypoints with no failure are deleted, and the caller gets the number
 * of failed waypoints.
 */
package com.example.aqua.ui

import android.content.Context
import android.net.Uri
import com.example.aqua.model.AppDatabase
import com.example.aqua.model.CensimentoEntity
import com.example.aqua.network.RetrofitClient
import com.example.aqua.network.Session
import com.example.aqua.ui.components.loadImageBytes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends every queued row by its kind. A waypoint's rows leave the queue only once all of them were
 * sent. Returns how many waypoints are still queued.
 */
suspend fun sendQueuedCensimenti(db: AppDatabase, context: Context): Int {
    val dao = db.censimentoDao()
    val rows = dao.getAllQueue()
    val failed = mutableSetOf<Int>()
    for (row in rows) {
        // An exception counts as a refused send, so one bad row never stops the loop.
        val sent = try { sendQueued(row, context) } catch (_: Exception) { false }
        if (!sent) failed += row.waypointId
    }
    // Example: rows for waypoints 1, 1 and 2, where the second row of 1 fails, give failed {1}.
    // Only waypoint 2 is deleted, and 1 is returned.
    rows.map { it.waypointId }.distinct().filter { it !in failed }.forEach { dao.delete(it) }
    return failed.size
}

/** A closure when chiusuraTipo is set (with photo when it has one), else a fault when idErrore is set, else a reading. */
private suspend fun sendQueued(row: CensimentoEntity, context: Context): Boolean {
    val api = RetrofitClient.instance
    // Locale.US keeps the date digits ASCII whatever the device locale.
    val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(row.timestamp))
    fun text(value: Any): RequestBody = value.toString().toRequestBody("text/plain".toMediaType())
    suspend fun photo(name: String): MultipartBody.Part? {
        // An unreadable photo returns null, and the callers below then give up on the row with
        // false before any request is made.
        val bytes = loadImageBytes(context, Uri.parse(row.photoUri)) ?: return null
        return MultipartBody.Part.createFormData("image", name, bytes.toRequestBody("image/jpeg".toMediaType()))
    }
    // Branch order sets the priority: a row with both chiusuraTipo and idErrore is sent as a
    // closure.
    val response = when {
        row.chiusuraTipo != null && row.photoUri.isEmpty() -> api.chiusuraUtenza(
            row.waypointId, row.chiusuraTipo, date, Session.idUtente, Session.username, Session.idLivello
        )
        row.chiusuraTipo != null -> api.chiusuraUtenzaConFoto(
            text(row.waypointId), text(row.chiusuraTipo), text(date), text(row.quantita),
            photo("chiusura_${row.waypointId}.jpg") ?: return false, Session.asPartMap()
        )
        row.idErrore != null -> api.reportError(text(row.waypointId), text(row.idErrore), Session.asPartMap())
        else -> api.uploadImage(
            text(row.waypointId), text(row.quantita), text(date),
            photo("photo_${row.waypointId}.jpg") ?: return false, Session.asPartMap()
        )
    }
    // A 2xx status alone is not enough: the body must also say success true, and a missing body
    // counts as a failure.
    return response.isSuccessful && response.body()?.success == true
}
