/*
 * Holds a success flag and a message plus user_id, username, idComune, idLivello and isFirstLog,
 * each nullable and null unless given.
 */
package com.example.aqua.model

data class LoginResponse(
    val success: Boolean,
    val message: String,
    val user_id: Int? = null,
    val username: String? = null,
    val idComune: Int? = null,
    val idLivello: Int? = null,
    val isFirstLog: Int? = null
)
