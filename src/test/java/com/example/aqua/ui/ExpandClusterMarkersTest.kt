/*
 * Checks that expandClusterMarkers, given a cluster of meters that share one position, centers on
 * that spot, spreads the meters to distinct nearby positions and finishes with the opening flag
 * cleared.
 */
package com.example.aqua.ui

import androidx.compose.runtime.mutableStateOf
import com.example.aqua.model.MapMarkerData
import com.example.aqua.model.MarkerItem
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.algo.StaticCluster
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ExpandClusterMarkersTest {
    @Test
    fun aClusterTapFansItsMetersOutEachAtItsOwnPosition() = runTest {
        val spot = LatLng(41.9, 12.5)
        val cluster = StaticCluster<MarkerItem>(spot)
        (1..3).forEach { cluster.add(MarkerItem(MapMarkerData(it, "Via Roma $it", "Utente $it", spot))) }
        val opening = mutableStateOf(false)
        val center = mutableStateOf<LatLng?>(null)
        val fanned = mutableStateOf<List<MapMarkerData>>(emptyList())

        expandClusterMarkers(cluster, opening, center, fanned)

        assertEquals(spot, center.value)
        assertEquals(setOf(1, 2, 3), fanned.value.map { it.id }.toSet())
        // Three distinct positions mean that no two meters were left stacked on each other.
        assertEquals(3, fanned.value.map { it.position }.toSet().size)
        fanned.value.forEach {
            // Each offset stays within 0.0001 degrees of the cluster's spot.
            assertEquals(0.0, it.position.latitude - spot.latitude, 0.0001)
            assertEquals(0.0, it.position.longitude - spot.longitude, 0.0001)
        }
        assertFalse(opening.value)
    }
}
