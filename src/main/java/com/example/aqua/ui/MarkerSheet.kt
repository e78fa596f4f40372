/*
 * Shows one meter's details as a padded column of text lines, an optional photo and a wrapping row
 * of action chips. Every piece comes straight from the arguments: the caller decides the pending
 * flag, resolves the fault description and supplies the chip labels and handlers, so the sheet
 * keeps no state of its own. The photo goes through the caller's ImageLoader, so one configured
 * loader serves every image request.
 */
package com.example.aqua.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import com.example.aqua.model.MapMarkerData
import com.example.aqua.ui.theme.CoralAccent
import com.example.aqua.ui.theme.GoldAccent
import com.example.aqua.ui.theme.OceanAccent
import com.example.aqua.ui.theme.OceanCard
import com.example.aqua.ui.theme.OceanLight
import com.example.aqua.ui.theme.OceanOnSurface

/** The selected meter's data and photo, and one chip for each action on it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MarkerSheet(
    marker: MapMarkerData,
    isPending: Boolean,
    erroreDescrizione: String?,
    imageLoader: ImageLoader,
    actions: List<Pair<String, () -> Unit>>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Title and snippet come first and carry no label; the fields below go through SheetLine,
        // so each reads as "label: value".
        Text(marker.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = OceanOnSurface)
        Text(marker.snippet, style = MaterialTheme.typography.bodyLarge, color = OceanLight)
        SheetLine("Nr. Utenza", marker.nrUtenza)
        SheetLine("Matricola", marker.matricola)
        SheetLine("Cod. Fiscale / P.IVA", marker.codPiva)
        // Units and date are added here, so a previous reading of 120 shows as "Lettura prec.: 120
        // mc (" followed by its date and ")".
        SheetLine("Lettura prec.", "${marker.mcLetturaPrec} mc (${marker.dataLetturaPrec})")
        // An empty mcAttuali means there is no current reading yet, and the line is left out
        // rather than shown as " mc ()".
        if (marker.mcAttuali.isNotEmpty()) SheetLine("Lettura attuale", "${marker.mcAttuali} mc (${marker.dataLetturaAttuale})")
        if (isPending) Text("In coda di invio", color = GoldAccent, fontWeight = FontWeight.SemiBold)
        // Shows the looked-up description when the caller has one, else the raw fault id, so a
        // fault the caller could not resolve still appears.
        if (marker.idErrore != null) Text("Errore: ${erroreDescrizione ?: marker.idErrore}", color = CoralAccent, fontWeight = FontWeight.SemiBold)
        // An empty img string skips the image entirely, so meters without a photo take no space.
        if (marker.img.isNotEmpty()) {
            AsyncImage(
                model = marker.img,
                contentDescription = "Foto contatore",
                imageLoader = imageLoader,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(16.dp)).background(OceanCard)
            )
        }
        // FlowRow moves chips onto further lines when they do not fit the width, and the chips
        // keep the order of actions.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            actions.forEach { (label, onClick) ->
                AssistChip(
                    onClick = onClick,
                    label = { Text(label) },
                    colors = AssistChipDefaults.assistChipColors(labelColor = OceanAccent)
                )
            }
        }
    }
}

@Composable
private fun SheetLine(label: String, value: String) {
    // Label and value are joined into one Text, so an empty value still prints the label with a
    // trailing colon and space.
    Text("$label: $value", style = MaterialTheme.typography.bodyMedium, color = OceanOnSurface)
}
