/*
 * Replaces the marker list with the comune's meters, each converted for the map.
 */
package com.example.aqua.ui

import androidx.compose.runtime.MutableState
import com.example.aqua.model.MapMarkerData
import com.example.aqua.network.RetrofitClient

/** Loads the comune's meters into [markers]; a refused request leaves them as they were. */
suspend fun loadMarkers(idComune: Int, markers: MutableState<List<MapMarkerData>>) {
    // Network exceptions are not caught here; they propagate to the caller.
    val resp = RetrofitClient.instance.getContatori(idComune)
    val body = resp.body()
    if (resp.isSuccessful && body?.success == true) {
        markers.value = body.contatori.map { it.toMapMarkerData() }
    }
}
