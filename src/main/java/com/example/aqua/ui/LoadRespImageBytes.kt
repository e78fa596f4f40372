/*
 * Same steps as loadImageBytes: decode the Uri, compress, then free the bitmap.
 */
package com.example.aqua.ui

import android.content.Context
import android.net.Uri
import com.example.aqua.utils.PhotoUtils

private suspend fun loadRespImageBytes(context: Context, uri: Uri): ByteArray? {
    // A null bitmap ends early with null.
    val bitmap = PhotoUtils.loadBitmap(context, uri) ?: return null
    val bytes = PhotoUtils.compressBitmap(bitmap)
    bitmap.recycle()
    return bytes
}
