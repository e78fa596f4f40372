/*
 * Spreads markers that share one spot onto a small ring so each one can be tapped. It records the
 * ring's centre and writes repositioned copies of the items into the two states the caller owns,
 * which MapScreen then draws as separate markers with spokes. Both states are overwritten on every
 * call, so only one ring exists at a time.
 */
package com.example.aqua.ui

import androidx.compose.runtime.MutableState
import com.example.aqua.model.MapMarkerData
import com.google.android.gms.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** About 5 m of latitude: far enough apart to tap each marker at full zoom. */
private const val SPIDER_RADIUS_DEG = 0.000045

/**
 * Fans [items] out on a circle around [center], each a copy at its own position, so that the raw
 * marker click can tell them apart by position.
 */
internal fun expandMarkers(
    spiderifiedCenter: MutableState<LatLng?>,
    spiderifiedMarkers: MutableState<List<MapMarkerData>>,
    center: LatLng,
    items: List<MapMarkerData>,
) {
    // A degree of longitude shrinks with cos(latitude), so the east offset is divided by this
    // value to keep the ring round on screen. At latitude 60 the value is 0.5, so the longitude
    // offset doubles to 0.00009.
    val lngScale = cos(center.latitude * PI / 180)
    spiderifiedCenter.value = center
    // Angles are equal steps from east: 4 items sit at east, north, west and south. An empty list
    // yields an empty ring, and the division is never evaluated.
    spiderifiedMarkers.value = items.mapIndexed { i, data ->
        val angle = 2 * PI * i / items.size
        data.copy(
            position = LatLng(
                center.latitude + SPIDER_RADIUS_DEG * sin(angle),
                center.longitude + SPIDER_RADIUS_DEG * cos(angle) / lngScale
            )
        )
    }
}
