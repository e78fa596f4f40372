/*
 * Shows a large modal form that collects a meter's fields, blank when creating or prefilled from
 * an existing MapMarkerData when editing, and hands the trimmed text to onSave as a
 * ContatoreFormData. Every field lives in remembered Compose state inside ContatoreFormDialog and
 * is drawn through the private FormField wrapper. The GPS button goes through onGpsClick, which
 * either reads the last known location at once or first asks for fine location permission and, if
 * granted, runs the same lookup in a coroutine. Saving is enabled only while the five mandatory
 * fields are non-blank and isSaving is false; nothing here closes the dialog after onSave.
 */
package com.example.aqua.ui.components

import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EditLocationAlt
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PersonAddAlt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.example.aqua.model.MapMarkerData
import com.example.aqua.navigation.awaitLastLocation
import com.example.aqua.ui.theme.OceanAccent
import com.example.aqua.ui.theme.OceanOnPrimary
import com.example.aqua.ui.theme.OceanOnSurface
import com.example.aqua.ui.theme.OceanPrimary
import com.example.aqua.ui.theme.OceanSurface
import com.example.aqua.ui.theme.OceanLight
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Dialog condiviso per creare o modificare un contatore.
 *
 * Parametri:
 *  - existing    → null = modalità creazione, non-null = modalità modifica (i campi vengono pre-compilati)
 *  - isSaving    → mostra spinner sul bottone salva
 *  - onSave      → riceve i campi come [ContatoreFormData]
 *  - onDismiss   → chiude il dialog senza salvare
 */
@Composable
fun ContatoreFormDialog(
    existing: MapMarkerData?,
    isSaving: Boolean,
    onSave: (ContatoreFormData) -> Unit,
    onDismiss: () -> Unit
) {
    // The context is used for the location client, the permission check and every Toast.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one client across recompositions instead of building a new one each time the
    // dialog redraws.
    val fusedLocation = remember { LocationServices.getFusedLocationProviderClient(context) }
    // This flag guards the GPS button against overlapping lookups and swaps its icon for a
    // spinner; applyCurrentLocation sets it and its finally block clears it.
    var isLocating by remember { mutableStateOf(false) }

    // Campi obbligatori comuni (creazione e modifica)
    var nrUtenza    by remember { mutableStateOf(existing?.nrUtenza ?: "") }
    // Like the other fields, this is seeded from existing only at first composition; remember has
    // no key, so passing a different existing later does not reset the typed text.
    var indirizzo   by remember { mutableStateOf(existing?.indirizzoUtenza ?: "") }
    var codPiva     by remember { mutableStateOf(existing?.codPiva ?: "") }
    var utente      by remember { mutableStateOf(existing?.utente ?: "") }
    var matricola   by remember { mutableStateOf(existing?.matricola ?: "") }
    // A coordinate of exactly 0.0, or a null existing/position, shows as an empty field; each axis
    // is checked alone, so position (0.0, 12.5) gives lat "" and lng "12.5".
    var lat         by remember { mutableStateOf(existing?.position?.latitude?.takeIf { it != 0.0 }?.toString() ?: "") }
    var lng         by remember { mutableStateOf(existing?.position?.longitude?.takeIf { it != 0.0 }?.toString() ?: "") }

    // Campi secondari solo in creazione
    var dataLetturaPrec by remember { mutableStateOf("") }
    // In edit mode these stay empty, because their fields are only shown when !isEdit, yet they
    // are still passed to onSave as empty strings.
    var mcLetturaPrec   by remember { mutableStateOf("") }

    // isEdit picks the header icon, title, save label and whether the previous-reading fields
    // appear.
    val isEdit = existing != null
    // Only these five are required; lat, lng and the previous-reading fields may stay blank.
    // isNotBlank treats whitespace-only text as empty, matching the trim applied at save.
    val allMandatoryFilled = nrUtenza.isNotBlank() &&
            indirizzo.isNotBlank() &&
            codPiva.isNotBlank() &&
            utente.isNotBlank() &&
            matricola.isNotBlank()

    // Recupera l'ultima posizione nota e aggiorna i campi lat/lng
    fun applyCurrentLocation() {
        // The flag is set before launching so the spinner shows and further taps are ignored while
        // the lookup is pending.
        isLocating = true
        // The scope comes from rememberCoroutineScope, so the lookup is cancelled if the dialog
        // leaves composition.
        scope.launch {
            try {
                // A null result leaves the current lat/lng text untouched and only shows a toast.
                val loc = fusedLocation.awaitLastLocation()
                if (loc != null) {
                    lat = loc.latitude.toString()
                    lng = loc.longitude.toString()
                } else {
                    Toast.makeText(context, "Posizione non disponibile", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception from the lookup is reported with a generic toast, and the fields
                // keep their previous text.
                Toast.makeText(context, "Errore nel recupero della posizione", Toast.LENGTH_SHORT).show()
            } finally {
                // The flag is reset in finally, so the button works again after success, a null
                // result or a failure.
                isLocating = false
            }
        }
    }

    // The launcher must be registered during composition. Its callback runs after the user
    // answers: if granted, it takes the same lookup path as a direct click; if denied, it shows a
    // toast and changes no field.
    val locationPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            applyCurrentLocation()
        } else {
            Toast.makeText(context, "Permesso posizione negato", Toast.LENGTH_SHORT).show()
        }
    }

    // Permission is checked at click time, so if it was already granted the system prompt is
    // skipped and the lookup starts straight away.
    fun onGpsClick() {
        val hasPermission = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            applyCurrentLocation()
        } else {
            locationPermLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // Turning off the platform default width lets the inner Box size itself as 94% of the window
    // width and 92% of its height.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // clip comes before background so the surface colour is painted inside the rounded corners
        // rather than as a square.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.92f)
                .clip(RoundedCornerShape(28.dp))
                .background(OceanSurface),
            contentAlignment = Alignment.TopStart
        ) {
            // The header and save button sit outside the weighted middle column, so they stay
            // visible while the fields scroll.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(OceanAccent.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The content description is null because the title text beside the
                            // icon already says which mode is active.
                            Icon(
                                if (isEdit) Icons.Filled.EditLocationAlt else Icons.Filled.PersonAddAlt,
                                null,
                                modifier = Modifier.size(22.dp),
                                tint = OceanAccent
                            )
                        }
                        Text(
                            if (isEdit) "Modifica Contatore" else "Nuovo Contatore",
                            color = OceanOnSurface,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                    // The close button calls the same onDismiss as a tap outside or the back
                    // action through onDismissRequest.
                    IconButton(onClick = onDismiss) {
                        Icon(
                            Icons.Filled.Close,
                            "Chiudi",
                            tint = OceanOnSurface.copy(alpha = 0.6f)
                        )
                    }
                }

                // Campi principali
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each callback writes the typed text straight back into its state variable,
                    // which recomposes the field with the new value.
                    FormField("Nr. Utenza *", nrUtenza, KeyboardType.Text) { nrUtenza = it }
                    FormField("Indirizzo *", indirizzo, KeyboardType.Text) { indirizzo = it }
                    FormField("Cod. Fiscale / P.IVA *", codPiva, KeyboardType.Text) { codPiva = it }
                    FormField("Utente *", utente, KeyboardType.Text) { utente = it }
                    FormField("Matricola *", matricola, KeyboardType.Text) { matricola = it }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Lat and Lng are kept as plain text and not parsed here. A GPS fill
                        // writes Double.toString output, for example "45.4642", which the user can
                        // then edit by hand.
                        Box(Modifier.weight(1f)) { FormField("Lat", lat, KeyboardType.Decimal) { lat = it } }
                        Box(Modifier.weight(1f)) { FormField("Lng", lng, KeyboardType.Decimal) { lng = it } }

                        // Bottone GPS
                        Surface(
                            onClick = {
                                if (!isLocating) onGpsClick()
                            },
                            modifier = Modifier.size(54.dp),
                            shape = RoundedCornerShape(14.dp),
                            color = OceanAccent.copy(alpha = 0.15f)
                        ) {
                            // While isLocating is true the spinner replaces the icon, and the
                            // onClick check above ignores taps until the lookup ends.
                            Box(contentAlignment = Alignment.Center) {
                                if (isLocating) {
                                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = OceanAccent, strokeWidth = 2.dp)
                                } else {
                                    Icon(Icons.Filled.MyLocation, "Usa posizione attuale",
                                        modifier = Modifier.size(24.dp), tint = OceanAccent)
                                }
                            }
                        }
                    }

                    // Campi solo in creazione
                    if (!isEdit) {
                        // The YYYY-MM-DD format appears only in the label; the entered text is not
                        // checked against it here.
                        FormField("Data lettura prec. (YYYY-MM-DD)", dataLetturaPrec, KeyboardType.Text) { dataLetturaPrec = it }
                        FormField("Mc lettura prec.", mcLetturaPrec, KeyboardType.Number) { mcLetturaPrec = it }
                    }
                }

                // Bottone salva
                Button(
                    onClick = {
                        onSave(
                            ContatoreFormData(
                                nrUtenza      = nrUtenza.trim(),
                                indirizzoUtenza = indirizzo.trim(),
                                codPiva       = codPiva.trim(),
                                utente        = utente.trim(),
                                matricola     = matricola.trim(),
                                lat           = lat.trim(),
                                lng           = lng.trim(),
                                dataLetturaPrec = dataLetturaPrec.trim(),
                                mcLetturaPrec   = mcLetturaPrec.trim()
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = allMandatoryFilled && !isSaving,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = OceanPrimary)
                ) {
                    // The onClick above trims every field, including the creation-only ones,
                    // before building ContatoreFormData. While isSaving is true the button is
                    // disabled and shows a spinner instead of its label.
                    if (isSaving) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = OceanOnPrimary, strokeWidth = 2.dp)
                    } else {
                        Text(
                            if (isEdit) "Salva Modifiche" else "Crea Contatore",
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a single-line outlined text field with the dialog's shared shape and colours. The caller
 * owns the value and updates it through onValueChange, so the field shows only what the caller's
 * state holds.
 */
@Composable
private fun FormField(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit
) {
    // keyboardType only chooses the soft keyboard layout and does not filter input, so Decimal and
    // Number fields can still receive any text, for example by pasting.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = OceanOnSurface,
            unfocusedTextColor = OceanOnSurface,
            focusedBorderColor = OceanAccent,
            unfocusedBorderColor = OceanAccent.copy(alpha = 0.3f),
            focusedLabelColor = OceanAccent,
            unfocusedLabelColor = OceanLight
        )
    )
}
