/*
 * Success flag and message, plus at most one ContatoreItem, which is null by default.
 */
package com.example.aqua.model

data class ContatoreResponse(
    val success: Boolean,
    val message: String,
    val contatore: ContatoreItem? = null
)
