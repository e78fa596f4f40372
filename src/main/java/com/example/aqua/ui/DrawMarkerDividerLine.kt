package com.example.aqua.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

// Draws the content, then a diagonal line from bottom-left to top-right over it.
private val drawMarkerDividerLine: ContentDrawScope.() -> Unit = {
    drawContent()
    drawLine(
        color = Color(0xFFBDBDBD),
        start = Offset(0f, size.height),
        end = Offset(size.width, 0f),
        strokeWidth = 10f
    )
}
