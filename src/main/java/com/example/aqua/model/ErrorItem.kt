/*
 * Pairs an error id with its description text.
 */
package com.example.aqua.model

data class ErrorItem(
    val idErrore: Int,
    val descrizioneErrore: String
)
