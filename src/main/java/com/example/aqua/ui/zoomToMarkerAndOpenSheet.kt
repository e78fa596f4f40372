/*
 * Animates the camera onto a marker, waits, then selects it and triggers the sheet, keeping
 * isOpeningMarker true for the whole sequence.
 */
package com.example.aqua.ui

import androidx.compose.runtime.MutableState

import com.example.aqua.model.MapMarkerData
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.maps.android.compose.CameraPositionState

import kotlinx.coroutines.delay

suspend fun zoomToMarkerAndOpenSheet(
    cameraPositionState: CameraPositionState,
    m: MapMarkerData,
    selectedMarkerState: MutableState<MapMarkerData?>,
    openSheetTrigger: MutableState<Boolean>,
    isOpeningMarker: MutableState<Boolean>
) {
    isOpeningMarker.value = true

    // Zooms in to at least 19 but never out: from 16 the target is 19, from 20 it stays 20.
    val targetZoom = maxOf(cameraPositionState.position.zoom, 19f)

    cameraPositionState.animate(
        CameraUpdateFactory.newLatLngZoom(m.position, targetZoom)
    )

    // breve pausa dopo l'animazione prima di aprire il foglio
    delay(600)

    selectedMarkerState.value = m
    openSheetTrigger.value = true

    isOpeningMarker.value = false
}
