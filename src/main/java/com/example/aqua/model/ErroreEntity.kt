/*
 * Row of table errori, keyed by idErrore and holding its descrizioneErrore text.
 */
package com.example.aqua.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "errori")
data class ErroreEntity(
    @PrimaryKey val idErrore: Int,
    val descrizioneErrore: String
)
