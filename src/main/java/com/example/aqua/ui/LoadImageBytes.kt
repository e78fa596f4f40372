/*
 * Reads a Uri's image and returns it compressed to bytes.
 */
package com.example.aqua.ui

import android.content.Context
import android.net.Uri
import com.example.aqua.utils.PhotoUtils

private suspend fun loadImageBytes(context: Context, uri: Uri): ByteArray? {
    val bitmap = PhotoUtils.loadBitmap(context, uri) ?: return null
    val bytes = PhotoUtils.compressBitmap(bitmap)
    // Frees the bitmap once its bytes are taken.
    bitmap.recycle()
    return bytes
}
