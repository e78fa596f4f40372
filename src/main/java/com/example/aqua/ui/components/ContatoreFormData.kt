package com.example.aqua.ui.components

/** Dati di un contatore usati nei form. */
data class ContatoreFormData(
    val nrUtenza: String,
    val indirizzoUtenza: String,
    val codPiva: String,
    val utente: String,
    val matricola: String,
    val lat: String,
    val lng: String,
    val dataLetturaPrec: String,
    val mcLetturaPrec: String,
)
