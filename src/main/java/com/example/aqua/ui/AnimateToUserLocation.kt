/*
 * Animates the map camera to the user's current location, if one is known.
 */
package com.example.aqua.ui

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

internal suspend fun animateToUserLocation(
    userLocation: MutableState<LatLng?>,
    cameraPositionState: CameraPositionState
) {
    // With no location yet, returns without moving the camera.
    val current = userLocation.value ?: return

    val update = CameraUpdateFactory.newLatLngZoom(current, 17f)
    // Zooms to level 17 over 900 ms; the call suspends while the camera moves.
    cameraPositionState.animate(update, 900)
}
