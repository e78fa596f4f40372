/*
 * Holds one contatore record, nested in the single and list responses; reading, error and comune
 * fields may be left at their defaults.
 */
package com.example.aqua.model

import com.google.android.gms.maps.model.LatLng

data class ContatoreItem(
    val idContatore: Int,
    val nrUtenza: String,
    val indirizzoUtenza: String,
    val codPiva: String,
    val utente: String,
    val matricola: String,
    val lat: Double,
    val lng: Double,
    val dataLetturaPrec: String,
    val mcLetturaPrec: String,
    val mcAttuali: String = "",
    val dataLetturaAttuale: String = "",
    val img: String,
    val idErrore: Int? = null,
    val idComune: Int = 0,
    val nomeComune: String = ""
) {
    /**
     * Arguments are positional, so their order must match MapMarkerData's constructor; lat and lng
     * are joined into one LatLng, utente and indirizzoUtenza each fill two slots, and idComune and
     * nomeComune are not passed on.
     */
    fun toMapMarkerData(): MapMarkerData {
        return MapMarkerData(
            idContatore,
            indirizzoUtenza,
            utente,
            LatLng(lat, lng),
            nrUtenza,
            utente,
            matricola,
            indirizzoUtenza,
            codPiva,
            dataLetturaPrec,
            mcLetturaPrec,
            mcAttuali,
            dataLetturaAttuale,
            img,
            idErrore
        )
    }
}
