/*
 * Keeps the current user's identity in process-wide mutable fields and turns it into plain-text
 * parts for multipart requests.
 */
package com.example.aqua.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object Session {
    var idUtente: Int = 0
    var username: String = ""
    var idLivello: Int = 0

    fun set(idUtente: Int, username: String, idLivello: Int) {
        this.idUtente = idUtente
        this.username = username
        this.idLivello = idLivello
    }

    /**
     * Builds new parts from the fields on every call, so values stored by a later set appear in
     * subsequent requests.
     */
    fun asPartMap(): Map<String, RequestBody> = mapOf(
        "idUtente" to idUtente.toString()
            .toRequestBody("text/plain".toMediaType()),
        "username" to username
            .toRequestBody("text/plain".toMediaType()),
        "idLivello" to idLivello.toString()
            .toRequestBody("text/plain".toMediaType())
    )
}
