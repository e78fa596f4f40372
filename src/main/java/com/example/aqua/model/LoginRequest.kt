/*
 * The login payload: the user name and password, sent as typed.
 */
package com.example.aqua.model

data class LoginRequest(
    val username: String,
    val password: String
)
