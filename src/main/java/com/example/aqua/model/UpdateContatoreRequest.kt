/*
 * Groups idContatore with text fields for one update: lat and lng default to null, and mcAttuali
 * and idErrore default to empty strings.
 */
package com.example.aqua.model

data class UpdateContatoreRequest(
    val idContatore: Int,
    val nrUtenza: String,
    val indirizzoUtenza: String,
    val codPiva: String,
    val utente: String,
    val matricola: String,
    val lat: String? = null,
    val lng: String? = null,
    val mcAttuali: String = "",
    val idErrore: String = ""
)
