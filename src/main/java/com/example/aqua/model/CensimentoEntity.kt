/*
 * Describes one queued row of the censimenti table, which Room stores and reads back in timestamp
 * order.
 */
package com.example.aqua.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An idInternal of 0 lets SQLite assign the key; timestamp defaults to creation time in
 * milliseconds.
 */
@Entity(tableName = "censimenti")
data class CensimentoEntity(
    @PrimaryKey(autoGenerate = true) val idInternal: Int = 0,
    val waypointId: Int,
    val quantita: String = "",
    val photoUri: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val idErrore: Int? = null,
    val chiusuraTipo: String? = null,
)
