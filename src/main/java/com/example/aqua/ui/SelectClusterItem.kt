package com.example.aqua.ui

import androidx.compose.runtime.MutableState
import com.example.aqua.model.MapMarkerData
import com.example.aqua.model.MarkerItem
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.delay

/**
 * Handles selection of a single item from the ClusterManager.
 *
 * Purpose:
 * - When user taps an individual (unclustered) marker.
 *
 * Behavior:
 * - Sets isOpeningMarker.
 * - Clears spiderify state.
 * - Sets clicked marker as selected.
 * - Triggers bottom sheet opening.
 * - Resets isOpeningMarker after delay.
 */
internal suspend fun selectClusterItem(
    selectedMarkerState: MutableState<MapMarkerData?>,
    item: MarkerItem,
    openSheetTrigger: MutableState<Boolean>,
    isOpeningMarker: MutableState<Boolean>,
    spiderifiedCenter: MutableState<LatLng?>,
    spiderifiedMarkers: MutableState<List<MapMarkerData>>,
) {
    isOpeningMarker.value = true
    // Clearing the spiderified list first means a later raw marker tap cannot match a marker from
    // an earlier expansion.
    spiderifiedCenter.value = null
    spiderifiedMarkers.value = emptyList()

    selectedMarkerState.value = item.data
    // The selection is written before the trigger, so it is already in place when the trigger
    // changes.
    openSheetTrigger.value = true

    delay(200)
    isOpeningMarker.value = false
}
