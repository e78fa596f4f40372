package com.example.aqua.ui

import androidx.compose.runtime.MutableState
import com.example.aqua.model.MapMarkerData
import kotlinx.coroutines.delay

/**
 * Handles marker tap for spiderified markers.
 *
 * Purpose:
 * - When user taps one of the spiderified markers.
 *
 * Behavior:
 * - Sets isOpeningMarker.
 * - Sets selected marker data.
 * - Triggers bottom sheet opening.
 * - Resets isOpeningMarker after delay.
 */
internal suspend fun selectMarkerHit(
    selectedMarkerState: MutableState<MapMarkerData?>,
    hit: MapMarkerData,
    openSheetTrigger: MutableState<Boolean>,
    isOpeningMarker: MutableState<Boolean>,
) {
    isOpeningMarker.value = true
    // Spiderified state is left untouched here, so the expanded markers stay tappable after this
    // selection.
    selectedMarkerState.value = hit
    openSheetTrigger.value = true
    // Same 200 ms window as the other tap handlers.
    delay(200)
    isOpeningMarker.value = false
}
