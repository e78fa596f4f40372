/*
 * Holds one map marker's id, title, snippet and LatLng position, plus text fields for nrUtenza,
 * matricola and readings that default to empty strings.
 */
package com.example.aqua.model

import com.google.android.gms.maps.model.LatLng

data class MapMarkerData(
    val id: Int,
    val title: String,
    val snippet: String,
    val position: LatLng,
    val nrUtenza: String = "",
    val utente: String = "",
    val matricola: String = "",
    val indirizzoUtenza: String = "",
    val codPiva: String = "",
    val dataLetturaPrec: String = "",
    val mcLetturaPrec: String = "",
    val mcAttuali: String = "",
    val dataLetturaAttuale: String = "",
    val img: String = "",
    val idErrore: Int? = null
)
