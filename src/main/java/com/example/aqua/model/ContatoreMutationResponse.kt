/*
 * Success flag and message for a contatore change, with idContatore defaulting to 0.
 */
package com.example.aqua.model

data class ContatoreMutationResponse(
    val success: Boolean,
    val message: String,
    val idContatore: Int = 0
)
