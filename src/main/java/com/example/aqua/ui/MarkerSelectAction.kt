/*
 * Builds a no-argument callback that passes a fixed marker to onSelect.
 */
package com.example.aqua.ui

import com.example.aqua.model.MapMarkerData

internal fun markerSelectAction(
    onSelect: (MapMarkerData) -> Unit,
    marker: MapMarkerData
): () -> Unit = { onSelect(marker) }
