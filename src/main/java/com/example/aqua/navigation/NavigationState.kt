/*
 * Three states of the route display. Only Done carries a RouteResult, which MapScreen draws or
 * reports.
 */
package com.example.aqua.navigation

/** What the map shows of a route: nothing, a route being fetched, or its result. */
sealed class NavigationState {
    object Idle : NavigationState()
    object Loading : NavigationState()
    data class Done(val result: RouteResult) : NavigationState()
}
