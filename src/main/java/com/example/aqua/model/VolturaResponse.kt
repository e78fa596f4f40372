/*
 * The server's reply to a voltura: an outcome flag and a message.
 */
package com.example.aqua.model

data class VolturaResponse(
    val success: Boolean,
    val message: String
)
