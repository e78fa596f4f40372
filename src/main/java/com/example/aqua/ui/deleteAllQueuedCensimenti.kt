/*
 * Empties the local censimento queue through the DAO, then closes the confirmation dialog and
 * shows a toast.
 */
package com.example.aqua.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.aqua.model.AppDatabase

suspend fun deleteAllQueuedCensimenti(
    db: AppDatabase,
    context: Context,
    showDeleteQueueConfirm: MutableState<Boolean>
) {
    val dao = db.censimentoDao()

    // Cancella tutti i censimenti dalla coda locale
    dao.deleteAll()

    // The dialog closes only after deleteAll returns; if it throws, nothing below runs.
    showDeleteQueueConfirm.value = false
    Toast.makeText(context, "Coda eliminata correttamente", Toast.LENGTH_SHORT).show()
}
