/*
 * Display states of a map pin, each with its own colors.
 */
package com.example.aqua.utils

enum class MarkerStatus { SELECTED, CENSITO, PENDING, NON_CENSITO, ERROR }
