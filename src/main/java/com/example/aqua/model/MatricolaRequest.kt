/*
 * Groups idContatore, matricola, idUtente, username and idLivello into one immutable request
 * value.
 */
package com.example.aqua.model

data class MatricolaRequest(
    val idContatore: Int,
    val matricola: String,
    val idUtente: Int,
    val username: String,
    val idLivello: Int
)
