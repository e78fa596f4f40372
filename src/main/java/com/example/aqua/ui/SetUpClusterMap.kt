package com.example.aqua.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.aqua.model.MapMarkerData
import com.example.aqua.model.MarkerItem
import com.example.aqua.utils.CustomClusterRenderer
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Initializes clustering and all map listeners.
 *
 * Purpose:
 * - Enables Google Maps clustering.
 * - Sets up cluster tap, item tap, and marker tap handlers.
 * - Connects spiderify system with user interactions.
 *
 * Flow:
 * 1. Store GoogleMap instance.
 * 2. Initialize ClusterManager (only once).
 * 3. Attach custom renderer.
 * 4. Handle cluster click → expand markers.
 * 5. Handle item click → open bottom sheet.
 * 6. Handle marker click → handle spiderified markers.
 * 7. Forward onCameraIdle() to the ClusterManager.
 */
internal suspend fun setUpClusterMap(
    googleMapRef: MutableState<GoogleMap?>,
    context: Context,
    clusterManager: MutableState<ClusterManager<MarkerItem>?>,
    renderer: MutableState<CustomClusterRenderer?>,
    scope: CoroutineScope,
    isOpeningMarker: MutableState<Boolean>,
    spiderifiedCenter: MutableState<LatLng?>,
    spiderifiedMarkers: MutableState<List<MapMarkerData>>,
    selectedMarkerState: MutableState<MapMarkerData?>,
    openSheetTrigger: MutableState<Boolean>,
    googleMap: GoogleMap,
) {

    // Save map instance
    googleMapRef.value = googleMap

    // ClusterManager is created only once
    val cm = clusterManager.value ?: run {

        // Only reached when no manager is stored, so later calls reuse this manager and renderer
        // even if a different googleMap is passed.
        val newClusterManager = ClusterManager<MarkerItem>(context, googleMap)

        val customRenderer = CustomClusterRenderer(context, googleMap, newClusterManager)

        // The renderer takes the manager in its constructor, so the manager is built first and the
        // renderer is attached afterwards.
        newClusterManager.renderer = customRenderer

        clusterManager.value = newClusterManager
        renderer.value = customRenderer

        newClusterManager
    }

    // -------------------------------------------------
    // CLUSTER CLICK LISTENER
    // -------------------------------------------------
    // This runs when you tap on a large cluster circle
    cm.setOnClusterClickListener { cluster ->
        scope.launch {
            // The listener cannot suspend, so the handler runs in scope and the listener returns
            // without waiting for the delay.
            expandClusterMarkers(
                cluster,
                isOpeningMarker,
                spiderifiedCenter,
                spiderifiedMarkers
            )
        }

        // "true" means we handled this event
        true
    }

    // -------------------------------------------------
    // CLUSTER ITEM CLICK LISTENER
    // -------------------------------------------------
    // This runs when you tap on an individual marker
    // managed by the ClusterManager
    cm.setOnClusterItemClickListener { item ->
        scope.launch {
            selectClusterItem(
                selectedMarkerState,
                item,
                openSheetTrigger,
                isOpeningMarker,
                spiderifiedCenter,
                spiderifiedMarkers
            )
        }
        true
    }

    // -------------------------------------------------
    // RAW MARKER CLICK LISTENER
    // -------------------------------------------------
    googleMap.setOnMarkerClickListener { marker ->

        // Try to match clicked marker with spiderified markers
        val hit = spiderifiedMarkers.value.firstOrNull {
            // Positions are compared with exact equality, so only identical coordinates match;
            // with duplicates, the first entry in the list wins.
            it.position.latitude == marker.position.latitude &&
                    it.position.longitude == marker.position.longitude
        }

        // This listener takes the map's marker clicks in place of the ClusterManager, so unmatched
        // taps must be forwarded below.
        if (hit != null) {
            // If we found a match, handle it manually
            scope.launch {
                selectMarkerHit(
                    selectedMarkerState,
                    hit,
                    openSheetTrigger,
                    isOpeningMarker
                )
            }
            true
        } else {
            // Otherwise, forward to ClusterManager
            cm.onMarkerClick(marker)
        }
    }

    // -------------------------------------------------
    // CAMERA IDLE
    // -------------------------------------------------
    // Triggered when map stops moving
    // Lets the ClusterManager recalculate clusters after panning/zooming
    googleMap.setOnCameraIdleListener {
        // This map listener is set here rather than on the ClusterManager, so without this call
        // clusters are not recomputed after the camera moves.
        cm.onCameraIdle()
    }
}
