/*
 * Turns the device's last known location into a route to the chosen marker, reporting Loading
 * first and then Done with the result. A missing location and any thrown error both become
 * RouteResult.Error, so the caller always receives a Done.
 */
package com.example.aqua.ui

import com.example.aqua.model.MapMarkerData
import com.example.aqua.navigation.NavigationState
import com.example.aqua.navigation.RouteRepository
import com.example.aqua.navigation.RouteResult
import com.example.aqua.navigation.awaitLastLocation
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState

/** Last known location → route to [marker] → the state the screen shows; a found route is framed by the camera. */
suspend fun startNavigation(
    marker: MapMarkerData,
    fusedLocation: FusedLocationProviderClient,
    cameraPositionState: CameraPositionState,
    onState: (NavigationState) -> Unit
) {
    onState(NavigationState.Loading)
    // Exceptions from the location lookup or the route request are turned into an Error that
    // carries their message.
    val result = try {
        val loc = fusedLocation.awaitLastLocation()
        if (loc == null) RouteResult.Error("Posizione non disponibile")
        else RouteRepository.getRoute(LatLng(loc.latitude, loc.longitude), marker.position)
    } catch (e: Exception) {
        RouteResult.Error("Errore calcolo percorso: ${e.message}")
    }
    onState(NavigationState.Done(result))
    // LatLngBounds.builder().build() needs at least one point, so an empty route skips the camera
    // move. The 120 is the padding in pixels around the framed route.
    if (result is RouteResult.Success && result.points.isNotEmpty()) {
        val bounds = LatLngBounds.builder().apply { result.points.forEach { include(it) } }.build()
        cameraPositionState.animate(CameraUpdateFactory.newLatLngBounds(bounds, 120))
    }
}
