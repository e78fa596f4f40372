/*
 * Navigation destinations, each holding the ids its screen needs.
 */
package com.example.aqua

sealed class Screen {
    object Login : Screen()
    data class ChangePassword(val userId: Int, val idComune: Int) : Screen()
    data class Map(val idComune: Int) : Screen()
}
