/*
 * Success flag, message and one comune's contatori list, with the count, name and list defaulting
 * to empty.
 */
package com.example.aqua.model

data class ContatoriResponse(
    val success: Boolean,
    val message: String,
    val idComune: Int = 0,
    val nomeComune: String = "",
    val totale: Int = 0,
    val contatori: List<ContatoreItem> = emptyList()
)
