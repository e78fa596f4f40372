/*
 * Photo helpers that read a picked or captured image, re-encode it, and create the file URI a
 * camera app writes into. The three functions do not call each other.
 */
package com.example.aqua.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

object PhotoUtils {
    /** Null when the URI cannot be read or does not hold an image. */
    fun loadBitmap(context: Context, uri: Uri): Bitmap? = try {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) {
        null
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 80 and returns the whole buffer.
     */
    fun compressBitmap(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.toByteArray()
        }

    /** A new file in the cache's photos/ folder, shared through the app's FileProvider for the camera to write. */
    fun createPhotoUri(context: Context): Uri {
        val dir = File(context.cacheDir, "photos").apply { mkdirs() }
        // The name comes from the current millisecond. Only the URI is made here; the file itself
        // is not created.
        val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }
}
