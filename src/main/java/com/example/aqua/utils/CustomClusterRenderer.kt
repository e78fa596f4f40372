/*
 * Renders ClusterManager content on a GoogleMap with BitmapUtils icons. Single items become pins
 * whose status is derived from the selection, the pending ids and the item's data; groups of two
 * or more become numbered badges. Each rendered marker's tag holds its MarkerItem or Cluster, so
 * click handling can tell them apart. setSelectedMarker repaints visible pins at once.
 * setPendingIds only stores ids, which take effect when items are next rendered or updated.
 */
package com.example.aqua.utils

import android.content.Context
import com.example.aqua.model.MapMarkerData
import com.example.aqua.model.MarkerItem
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class CustomClusterRenderer(
    private val context: Context,
    private val map: GoogleMap,
    private val clusterManager: ClusterManager<MarkerItem>
) : DefaultClusterRenderer<MarkerItem>(context, map, clusterManager) {

    private var selectedMarkerId: Int? = null
    private var pendingIds: Set<Int>   = emptySet()

    fun updateZoom(zoom: Float) {
    }

    fun setPendingIds(ids: Set<Int>) {
        pendingIds = ids
    }

    /**
     * The order of checks is the priority. A selected item that also has idErrore set shows
     * SELECTED, and a pending one with an error shows PENDING.
     */
    internal fun statusOf(data: MapMarkerData): MarkerStatus = when {
        data.id == selectedMarkerId    -> MarkerStatus.SELECTED
        data.id in pendingIds          -> MarkerStatus.PENDING
        data.idErrore != null          -> MarkerStatus.ERROR
        data.mcAttuali.isNotEmpty()    -> MarkerStatus.CENSITO
        else                           -> MarkerStatus.NON_CENSITO
    }

    fun setSelectedMarker(marker: MapMarkerData?) {
        selectedMarkerId = marker?.id
        // The loop walks every item known to the algorithm. getMarker yields null for items that
        // are inside a cluster or not drawn, and those are skipped.
        clusterManager.algorithm.items.forEach { item ->
            getMarker(item)?.setIcon(
                BitmapDescriptorFactory.fromBitmap(
                    BitmapUtils.createMarkerBitmap(context, statusOf(item.data))
                )
            )
        }
    }

    override fun onBeforeClusterItemRendered(item: MarkerItem, markerOptions: MarkerOptions) {
        // Anchoring at (0.5, 1.0) puts the pin's tail tip, the bitmap's bottom center, on the item
        // position.
        markerOptions
            .icon(BitmapDescriptorFactory.fromBitmap(
                BitmapUtils.createMarkerBitmap(context, statusOf(item.data))
            ))
            .anchor(0.5f, 1.0f)
    }

    override fun onClusterItemRendered(item: MarkerItem, marker: Marker) {
        super.onClusterItemRendered(item, marker)
        marker.tag = item
    }

    /**
     * An update may come after a selection or pending change, so the icon is recomputed from the
     * current status.
     */
    override fun onClusterItemUpdated(item: MarkerItem, marker: Marker) {
        super.onClusterItemUpdated(item, marker)
        marker.tag = item
        marker.setIcon(
            BitmapDescriptorFactory.fromBitmap(
                BitmapUtils.createMarkerBitmap(context, statusOf(item.data))
            )
        )
    }

    /**
     * Anchored at the center because the badge is round.
     */
    override fun onBeforeClusterRendered(cluster: Cluster<MarkerItem>, markerOptions: MarkerOptions) {
        val bmp = BitmapUtils.createClusterBitmap(context, cluster.size)
        markerOptions
            .icon(BitmapDescriptorFactory.fromBitmap(bmp))
            .anchor(0.5f, 0.5f)
    }

    override fun onClusterRendered(cluster: Cluster<MarkerItem>, marker: Marker) {
        super.onClusterRendered(cluster, marker)
        marker.tag = cluster
    }

    override fun onClusterUpdated(cluster: Cluster<MarkerItem>, marker: Marker) {
        super.onClusterUpdated(cluster, marker)
        marker.tag = cluster
        val bmp = BitmapUtils.createClusterBitmap(context, cluster.size)
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp))
    }

    /**
     * Only a lone item is drawn as a pin; two nearby items already merge into a badge.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<MarkerItem>): Boolean =
        cluster.size > 1
}
