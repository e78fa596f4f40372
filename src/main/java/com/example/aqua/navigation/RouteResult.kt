/*
 * Outcome of a route lookup: either the path points with display-ready distance and duration, or
 * an error message.
 */
package com.example.aqua.navigation

import com.google.android.gms.maps.model.LatLng

sealed class RouteResult {
    data class Success(
        val points: List<LatLng>,
        val distance: String,
        val duration: String
    ) : RouteResult()
    data class Error(val message: String) : RouteResult()
}
