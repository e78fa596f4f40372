/*
 * Carries a user id and new password for a password change.
 */
package com.example.aqua.model

data class ChangePasswordRequest(
    val user_id: Int,
    val new_password: String,
)
