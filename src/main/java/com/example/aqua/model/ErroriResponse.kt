/*
 * Holds a success flag and a message; totale and errori are zero and empty unless given.
 */
package com.example.aqua.model

data class ErroriResponse(
    val success: Boolean,
    val message: String,
    val totale: Int = 0,
    val errori: List<ErrorItem> = emptyList()
)
