package com.example.aqua.ui.components

import android.content.Context
import android.net.Uri

import com.example.aqua.utils.PhotoUtils

suspend fun loadImageBytes(context: Context, uri: Uri): ByteArray? {
    // Null when the bitmap cannot be loaded.
    return PhotoUtils.loadBitmap(context, uri)?.let { bmp ->
        val bytes = PhotoUtils.compressBitmap(bmp)
        // Recycled only after compression has read the pixels.
        bmp.recycle()
        bytes
    }
}
