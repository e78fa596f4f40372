package com.example.aqua.ui

import androidx.compose.runtime.MutableState
import com.example.aqua.model.MapMarkerData
import com.example.aqua.model.MarkerItem
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.Cluster
import kotlinx.coroutines.delay

/**
 * Expands a tapped cluster into its individual items ("spiderify").
 *
 * Purpose:
 * - When a cluster is tapped, open markers around it.
 *
 * Behavior:
 * - Sets isOpeningMarker.
 * - Expands markers at the cluster position.
 * - Resets isOpeningMarker after a short delay.
 */
internal suspend fun expandClusterMarkers(
    cluster: Cluster<MarkerItem>,
    isOpeningMarker: MutableState<Boolean>,
    spiderifiedCenter: MutableState<LatLng?>,
    spiderifiedMarkers: MutableState<List<MapMarkerData>>,
) {
    // The flag is raised before the expansion and stays true for at least the 200 ms delay below.
    isOpeningMarker.value = true
    expandMarkers(
        spiderifiedCenter,
        spiderifiedMarkers,
        cluster.position,
        cluster.items.map { it.data })
    // Overlapping calls share one flag, so whichever delay ends first resets it to false.
    delay(200)
    isOpeningMarker.value = false
}
