/*
 * Holds nine string fields as an immutable value; the last four are nullable and default to null,
 * so callers may leave them out.
 */
package com.example.aqua.model

data class AddContatoreRequest(
    val nrUtenza: String,
    val indirizzoUtenza: String,
    val codPiva: String,
    val utente: String,
    val matricola: String,
    val lat: String? = null,
    val lng: String? = null,
    val dataLetturaPrec: String? = null,
    val mcLetturaPrec: String? = null
)
