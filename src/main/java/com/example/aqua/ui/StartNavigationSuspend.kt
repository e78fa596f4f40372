/*
 * Wraps startNavigation so its state updates land in a Compose MutableState.
 */
package com.example.aqua.ui

import androidx.compose.runtime.MutableState
import com.example.aqua.model.MapMarkerData
import com.example.aqua.navigation.NavigationState
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.maps.android.compose.CameraPositionState

suspend fun startNavigationSuspend(
    marker: MapMarkerData,
    fusedLocation: FusedLocationProviderClient,
    cameraPositionState: CameraPositionState,
    navigationState: MutableState<NavigationState>
) {
    // Each NavigationState the callback receives replaces navigationState.value, so readers of
    // that state observe the latest one.
    startNavigation(
        marker,
        fusedLocation,
        cameraPositionState,
        { navigationState.value = it }
    )
}
