/*
 * The server's reply to an image upload: whether it succeeded, and a message.
 */
package com.example.aqua.model

data class UploadImageResponse(
    val success: Boolean,
    val message: String
)
