/*
 * As in zoomToMarkerAndOpenSheet, the camera moves to the marker first. After the pause it looks
 * up the marker's cluster at the target zoom; if that cluster holds several items, they are
 * expanded around the cluster position instead of opening the sheet.
 */
package com.example.aqua.ui

import androidx.compose.runtime.MutableState

import com.example.aqua.model.MapMarkerData
import com.example.aqua.model.MarkerItem
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.compose.CameraPositionState

import kotlinx.coroutines.delay

suspend fun zoomToMarkerAndSelect(
    cameraPositionState: CameraPositionState,
    m: MapMarkerData,
    selectedMarkerState: MutableState<MapMarkerData?>,
    openSheetTrigger: MutableState<Boolean>,
    isOpeningMarker: MutableState<Boolean>,
    clusterManager: MutableState<ClusterManager<MarkerItem>?>,
    spiderifiedCenter: MutableState<LatLng?>,
    spiderifiedMarkers: MutableState<List<MapMarkerData>>
) {
    isOpeningMarker.value = true

    val targetZoom = maxOf(cameraPositionState.position.zoom, 19f)

    cameraPositionState.animate(
        CameraUpdateFactory.newLatLngZoom(m.position, targetZoom)
    )

    delay(600)

    val cm = clusterManager.value
    // With no cluster manager the set is empty, so the sheet opens directly.
    val clusters = cm?.algorithm?.getClusters(targetZoom) ?: emptySet()

    // The cluster is found by marker id, at the same zoom the camera moved to.
    val clusterInPosizione = clusters.firstOrNull { cluster ->
        cluster.items.any { it.data.id == m.id }
    }

    // Set before branching, so the marker stays selected even when its cluster is expanded.
    selectedMarkerState.value = m

    // A cluster of size 1 counts as a lone marker and opens the sheet.
    if (clusterInPosizione != null && clusterInPosizione.size > 1) {
        expandMarkers(
            spiderifiedCenter,
            spiderifiedMarkers,
            clusterInPosizione.position,
            clusterInPosizione.items.map { it.data }
        )
    } else {
        openSheetTrigger.value = true
    }

    isOpeningMarker.value = false
}
