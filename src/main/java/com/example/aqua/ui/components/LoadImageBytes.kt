package com.example.aqua.ui.components

import android.content.Context
import android.net.Uri

import com.example.aqua.utils.PhotoUtils

/** Carica, comprime e ritorna i byte di un'immagine da URI. */
suspend fun loadImageBytes(context: Context, uri: Uri): ByteArray? {
    // Returns null when the image cannot be loaded.
    val bmp = PhotoUtils.loadBitmap(context, uri) ?: return null
    val bytes = PhotoUtils.compressBitmap(bmp)
    // Recycle only after compressing, since compression still reads the bitmap.
    bmp.recycle()
    return bytes
}
