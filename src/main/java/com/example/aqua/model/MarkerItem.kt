/*
 * Adapts MapMarkerData to ClusterItem, so position, title and snippet are read from the wrapped
 * data each time they are asked for.
 */
package com.example.aqua.model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class MarkerItem(val data: MapMarkerData) : ClusterItem {

    override fun getPosition(): LatLng = data.position

    override fun getTitle(): String = data.title

    override fun getSnippet(): String = data.snippet

    /**
     * Every item reports z-index 0.
     */
    override fun getZIndex(): Float? = 0f
}
