/*
 * Request body for a voltura: the meter id plus the new holder and tax code.
 */
package com.example.aqua.model

data class VolturaRequest(
    val idContatore: Int,
    val utente: String,
    val codPiva: String
)
