/*
 * Shows the details of a clicked map marker as one horizontal row: a circular translucent badge
 * with a white location pin, then a text column with utente, nrUtenza and, when present,
 * indirizzoUtenza. The class is itself a composable function of ColumnScope, so an instance can be
 * passed wherever column content is expected. It holds one MapMarkerData and reads its fields each
 * time invoke runs. The three text lines use white at falling alpha (1.0, 0.8, 0.65) to rank them.
 */
package com.example.aqua.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.aqua.model.MapMarkerData

// ── Marker preview bottom bar ─────────────────────────────────────────────────

/** Contenuto della barra in basso che mostra le informazioni del marker cliccato. */
class MarkerPreviewBarColumnContent(private val marker: MapMarkerData) : @Composable (ColumnScope) -> Unit {
        /**
         * The ColumnScope argument is never used, so the layout does not depend on the surrounding
         * column's scope modifiers.
         */
        @Composable
        override fun invoke(scope: ColumnScope) {
            // Vertical centering keeps the 38dp badge level with the middle of the text block,
            // whether that block has two lines or three.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Icona utente
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .background(Color.White.copy(alpha = 0.2f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The null contentDescription marks the pin as decorative, so accessibility
                    // services skip it and only the texts are read.
                    Icon(
                        Icons.Default.LocationOn,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White
                    )
                }
                // Fixed 12dp gap between the badge and the texts.
                Spacer(modifier = Modifier.width(12.dp))
                // Testi
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Center
                ) {
                    // utente is limited to one line with an ellipsis, so a long value cannot make
                    // the bar taller.
                    Text(
                        marker.utente,
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // nrUtenza has no maxLines, so a long value can wrap onto more lines.
                    Text(
                        marker.nrUtenza,
                        color = Color.White.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Start
                    )
                    // An empty indirizzoUtenza skips this Text entirely, so the block shrinks to
                    // two lines instead of keeping a blank one.
                    if (marker.indirizzoUtenza.isNotEmpty()) {
                        Text(
                            marker.indirizzoUtenza,
                            color = Color.White.copy(alpha = 0.65f),
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
