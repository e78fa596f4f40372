/*
 * Shows the dialog that closes the utenza for one contatore and sends the closing to the server,
 * queuing it locally whenever the server does not confirm. The user picks one of three states.
 * "sigillato" and "nonPresente" go straight to submitSenzaFoto. "Contatore presente" starts a
 * path: camera permission, then photo capture into photoUri, then the ChiusuraMcDialog sub-dialog
 * for the mc value, then submitConFoto's multipart upload. Both submit paths share isSaving, which
 * disables the options and blocks dismissal while a request runs. Every outcome ends in onResult,
 * with true only for a confirmed server success.
 */
package com.example.aqua.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.example.aqua.model.AppDatabase
import com.example.aqua.model.CensimentoEntity
import com.example.aqua.network.RetrofitClient
import com.example.aqua.network.Session
import com.example.aqua.ui.theme.OceanAccent
import com.example.aqua.ui.theme.OceanCard
import com.example.aqua.ui.theme.OceanLight
import com.example.aqua.ui.theme.OceanOnPrimary
import com.example.aqua.ui.theme.OceanOnSurface
import com.example.aqua.ui.theme.OceanPrimary
import com.example.aqua.ui.theme.OceanSubtext
import com.example.aqua.ui.theme.OceanSurface
import com.example.aqua.ui.theme.CoralAccent
import com.example.aqua.utils.PhotoUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * idContatore is sent to the server and stored as waypointId offline, while chiusuraErroreId only
 * goes into the offline record. After onResult this composable never hides itself, so removing the
 * dialog is left to the caller.
 */
@Composable
fun ChiusuraUtenzaDialog(
    idContatore: Int,
    chiusuraErroreId: Int,
    onResult: (sentOnline: Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapped in remember so the database is looked up once per dialog, not on each recomposition.
    val db = remember { AppDatabase.getDatabase(context) }
    // Formatted once when the dialog first composes, as yyyy-MM-dd with Locale.US so the digits
    // are ASCII. A dialog left open past midnight still sends the earlier day.
    val today = remember {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }

    // True from the moment a submit starts until its coroutine finishes. It disables the options,
    // the Annulla button, outside-tap dismissal and the sub-dialog's confirm button.
    var isSaving by remember { mutableStateOf(false) }
    // Set just before the camera launches, so it names the file the camera writes into.
    // submitConFoto later reads the bytes from this URI.
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    // Becomes true only when TakePicture reports a saved photo, so cancelling the camera returns
    // to the choice list.
    var showMcDialog by remember { mutableStateOf(false) }

    // ── Camera launcher ───────────────────────────────────────────────────────

    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { captured ->
        if (captured) showMcDialog = true
    }

    // Used only when CAMERA is not yet granted. After a grant it goes straight on to the camera.
    // On denial nothing happens and no message is shown.
    val cameraPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            val uri = PhotoUtils.createPhotoUri(context)
            photoUri = uri
            cameraLauncher.launch(uri)
        }
    }

    // Each call creates a fresh URI and replaces photoUri, so retaking a photo never reuses the
    // previous file.
    fun launchCamera() {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            val uri = PhotoUtils.createPhotoUri(context)
            photoUri = uri
            cameraLauncher.launch(uri)
        } else {
            cameraPermLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // ── Offline fallback ──────────────────────────────────────────────────────

    suspend fun queueOffline(tipo: String, mc: String, photoUriStr: String) {
        // Builds the local fallback record with the same tipo the server call used. The no-photo
        // types pass empty strings for mc and photoUri.
        db.censimentoDao().insert(
            CensimentoEntity(
                waypointId         = idContatore,
                quantita           = mc,
                photoUri           = photoUriStr,
                idErrore           = chiusuraErroreId,
                chiusuraTipo       = tipo
            )
        )
    }

    // ── Submit senza foto (sigillato / nonPresente) ───────────────────────────

    fun submitSenzaFoto(tipo: String) {
        // Set before the coroutine starts, so the options are disabled in the same frame as the
        // tap and a second tap cannot start a parallel request.
        isSaving = true
        scope.launch {
            try {
                // Session values are read at call time, so the request carries whichever user is
                // logged in at that moment.
                val response = RetrofitClient.instance.chiusuraUtenza(
                    idContatore = idContatore,
                    tipo        = tipo,
                    dataChiusura = today,
                    idUtente      = Session.idUtente,
                    username      = Session.username,
                    idLivello     = Session.idLivello
                )
                // Success needs both an HTTP 2xx status and body.success == true. A 2xx with
                // success false, or with no body, is treated like a failure and queued offline.
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(context, "Utenza chiusa", Toast.LENGTH_SHORT).show()
                    onResult(true)
                } else {
                    queueOffline(tipo, "", "")
                    Toast.makeText(context, "Salvato offline", Toast.LENGTH_LONG).show()
                    onResult(false)
                }
            } catch (e: Exception) {
                // Any exception from the call, such as a network error, takes the same offline
                // path as a rejected response.
                queueOffline(tipo, "", "")
                Toast.makeText(context, "Salvato offline", Toast.LENGTH_LONG).show()
                onResult(false)
            } finally {
                // Runs on every path, so the dialog never stays locked after a response or an
                // exception.
                isSaving = false
            }
        }
    }

    // ── Submit con foto (presente) ────────────────────────────────────────────

    fun submitConFoto(mc: String) {
        // Returns silently if no photo URI exists, and isSaving stays false.
        val uri = photoUri ?: return
        isSaving = true
        scope.launch {
            try {
                // Reads the whole image into memory on the IO dispatcher. The result is null when
                // openInputStream returns null or a SecurityException is thrown.
                val bytes = withContext(Dispatchers.IO) {
                    try {
                        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    } catch (e: SecurityException) {
                        null
                    }
                } ?: run {
                    // When the photo cannot be read, the attempt ends with no server call and no
                    // offline record. The mc dialog stays open, so the user can retry.
                    Toast.makeText(context, "Errore elaborazione foto", Toast.LENGTH_SHORT).show()
                    isSaving = false
                    return@launch
                }

                // The parts are passed in the order the API method declares them. tipo is fixed to
                // "presente", and the file part is named from the id, so idContatore 42 uploads as
                // chiusura_42.jpg. Session.asPartMap adds the session fields.
                val response = RetrofitClient.instance.chiusuraUtenzaConFoto(
                    idContatore.toString().toRequestBody("text/plain".toMediaType()),
                    "presente".toRequestBody("text/plain".toMediaType()),
                    today.toRequestBody("text/plain".toMediaType()),
                    mc.toRequestBody("text/plain".toMediaType()),
                    MultipartBody.Part.createFormData(
                        "image", "chiusura_$idContatore.jpg",
                        bytes.toRequestBody("image/jpeg".toMediaType())
                    ),
                    Session.asPartMap()
                )
                // Same success rule as the no-photo path: HTTP success plus body.success == true.
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(context, "Utenza chiusa", Toast.LENGTH_SHORT).show()
                    // Hides the sub-dialog before calling onResult. If the caller keeps this
                    // composable, it falls back to the choice list instead of showing the mc form
                    // again.
                    showMcDialog = false
                    onResult(true)
                } else {
                    // The offline record keeps the URI string, not the bytes read above, together
                    // with the trimmed mc typed by the user.
                    queueOffline("presente", mc, uri.toString())
                    Toast.makeText(context, "Salvato offline", Toast.LENGTH_LONG).show()
                    showMcDialog = false
                    onResult(false)
                }
            } catch (e: Exception) {
                queueOffline("presente", mc, uri.toString())
                Toast.makeText(context, "Salvato offline", Toast.LENGTH_LONG).show()
                showMcDialog = false
                onResult(false)
            } finally {
                isSaving = false
            }
        }
    }

    // ── Sub-dialog inserimento mc ─────────────────────────────────────────────

    if (showMcDialog && photoUri != null) {
        // Shown only after a successful capture. Dismissal is ignored while a request is running,
        // so the spinner cannot vanish mid-upload.
        ChiusuraMcDialog(
            photoUri  = photoUri!!,
            isSaving  = isSaving,
            onSave    = ::submitConFoto,
            onDismiss = { if (!isSaving) showMcDialog = false }
        )
        // The early return skips the AlertDialog, so only one of the two dialogs is on screen at a
        // time.
        return
    }

    // ── Scelta stato contatore ────────────────────────────────────────────────

    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        icon  = { Icon(Icons.Default.PowerSettingsNew, null, tint = CoralAccent) },
        title = { Text("Chiusura Utenza", color = OceanOnSurface) },
        text  = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Seleziona lo stato del contatore:",
                    style = MaterialTheme.typography.bodySmall,
                    color = OceanSubtext
                )

                // 1. Contatore presente → scatta foto
                ChiusuraOption(
                    icon     = Icons.Default.CameraAlt,
                    title    = "Contatore presente",
                    subtitle = "Scatta foto e registra i mc",
                    enabled  = !isSaving,
                    onClick  = ::launchCamera
                )

                // 2. Contatore sigillato
                ChiusuraOption(
                    icon     = Icons.Default.Lock,
                    title    = "Contatore sigillato",
                    subtitle = "Nessuna lettura",
                    enabled  = !isSaving,
                    onClick  = { submitSenzaFoto("sigillato") }
                )

                // 3. Contatore non presente
                ChiusuraOption(
                    icon     = Icons.Default.SearchOff,
                    title    = "Contatore non presente",
                    subtitle = "Nessuna lettura",
                    enabled  = !isSaving,
                    onClick  = { submitSenzaFoto("nonPresente") }
                )

                // The progress row appears only while a submit coroutine is running.
                if (isSaving) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        CircularProgressIndicator(
                            modifier    = Modifier.size(18.dp),
                            color       = OceanAccent,
                            strokeWidth = 2.dp
                        )
                        Text("Invio in corso...", style = MaterialTheme.typography.labelSmall, color = OceanLight)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) {
                Text("Annulla", color = OceanSubtext)
            }
        }
    )
}

// ── Opzione cliccabile ────────────────────────────────────────────────────────

@Composable
private fun ChiusuraOption(
    icon: ImageVector,
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The disabled state only stops the clicks; colours and border stay the same, so the spinner
    // row is the visible cue.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        shape  = RoundedCornerShape(12.dp),
        color  = OceanAccent.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, OceanAccent.copy(alpha = 0.3f))
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // No content description is given, because the title text next to the icon carries the
            // meaning.
            Icon(icon, null, tint = OceanAccent, modifier = Modifier.size(24.dp))
            Column {
                Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, color = OceanOnSurface)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = OceanLight)
            }
        }
    }
}

// ── Dialog inserimento mc (solo per chiusura con foto) ────────────────────────

@Composable
private fun ChiusuraMcDialog(
    photoUri: Uri,
    isSaving: Boolean,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context  = LocalContext.current
    // This state lives only while the sub-dialog is composed. Closing it discards the typed value,
    // so reopening starts empty.
    var mc       by remember { mutableStateOf("") }
    // Decoded once per photoUri. Any Throwable during decoding, including out-of-memory, yields
    // null, and the broken-image icon is shown instead.
    val photoBitmap: ImageBitmap? = remember(photoUri) {
        try { PhotoUtils.loadBitmap(context, photoUri)?.asImageBitmap() } catch (_: Throwable) { null }
    }

    // Turning off the platform default width lets the 0.94 fraction below set the dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxWidth(0.94f).clip(RoundedCornerShape(28.dp)).background(OceanSurface)) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Column {
                        Text("Chiusura - Lettura finale", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = OceanOnSurface)
                        Text("Registra i mc alla chiusura", style = MaterialTheme.typography.bodySmall, color = OceanLight)
                    }
                    // Calls the same onDismiss as an outside tap, which the parent ignores while
                    // saving.
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null, tint = OceanLight) }
                }
                Box(modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(16.dp)).background(OceanCard), contentAlignment = Alignment.Center) {
                    if (photoBitmap != null) {
                        Image(bitmap = photoBitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Icon(Icons.Default.BrokenImage, null, modifier = Modifier.size(48.dp), tint = OceanSubtext)
                    }
                }
                // KeyboardType.Number only chooses the on-screen keyboard. Input is not filtered,
                // so any non-blank text can reach onSave.
                OutlinedTextField(
                    value           = mc,
                    onValueChange   = { mc = it },
                    modifier        = Modifier.fillMaxWidth(),
                    label           = { Text("mc finali *") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape           = RoundedCornerShape(14.dp)
                )
                // Sends the trimmed text, so " 12 " is submitted as "12". The button stays
                // disabled while the field is blank or a request is running.
                Button(
                    onClick  = { onSave(mc.trim()) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled  = mc.isNotBlank() && !isSaving,
                    shape    = RoundedCornerShape(16.dp),
                    colors   = ButtonDefaults.buttonColors(containerColor = OceanPrimary)
                ) {
                    // While saving, a spinner replaces the label and the disabled button cannot be
                    // pressed again.
                    if (isSaving) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = OceanOnPrimary, strokeWidth = 2.dp)
                    else Text("Conferma Chiusura", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
