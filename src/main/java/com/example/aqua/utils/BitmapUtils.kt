/*
 * Draws map marker bitmaps on a Canvas and memoizes them in two in-memory maps. One kind is a
 * teardrop pin whose gradient depends on the MarkerStatus. The other is a round, layered cluster
 * badge showing a count. Sizes scale with the screen density of the Context passed on the first
 * build. The caches live in a singleton and outlive any screen, so clearCache must be the last use
 * of any bitmap handed out before it.
 */
package com.example.aqua.utils

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface

object BitmapUtils {

    /**
     * Keyed by status name, so this map holds at most one bitmap per MarkerStatus value.
     */
    private val markerBitmapCache = HashMap<String, Bitmap>()
    /**
     * One entry per distinct count ever requested, so the map grows with every new cluster size
     * seen.
     */
    private val clusterBitmapCache = HashMap<Int, Bitmap>()

    // ── SINGOLO MARKER ────────────────────────────────────────────────────────

    fun createMarkerBitmap(context: Context, status: MarkerStatus = MarkerStatus.NON_CENSITO): Bitmap {
        // Builds only on a cache miss, so the density of the first Context used for a status fixes
        // that bitmap's size for all later callers.
        return markerBitmapCache.getOrPut(status.name) {
            buildMarker(context, status)
        }
    }

    private fun buildMarker(context: Context, status: MarkerStatus): Bitmap {
        val dp = context.resources.displayMetrics.density
        // A pin is 40×56 dp; at density 2.75 that gives 110×154 px.
        val w  = (40 * dp).toInt()
        val h  = (56 * dp).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv  = Canvas(bmp)

        val cx = w / 2f
        // Leaves a 2dp margin between the head and the side edges; with w=110 and dp=2.75, cx=55
        // and r=49.5.
        val r  = w / 2f - dp * 2f

        val pinPath = buildPinPath(cx, r, dp, h.toFloat())

        // ── Ombra ──
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#55000000")
            maskFilter = BlurMaskFilter(3f * dp, BlurMaskFilter.Blur.NORMAL)
        }
        // The shadow is shifted one dp right and its tip one dp lower, and it is drawn first. The
        // body then covers it, and only the blurred fringe stays visible.
        val shadowPath = buildPinPath(cx + dp, r, dp, h.toFloat() + dp)
        cv.drawPath(shadowPath, shadowPaint)

        // ── Colori per stato ──
        val (colTop, colMid, colBot) = when (status) {
            MarkerStatus.SELECTED     -> Triple("#CE93D8", "#9C27B0", "#4A148C")
            MarkerStatus.CENSITO      -> Triple("#A5D6A7", "#4CAF50", "#1B5E20")
            MarkerStatus.PENDING      -> Triple("#FFF176", "#FFC107", "#F57F17")
            MarkerStatus.NON_CENSITO  -> Triple("#E0E0E0", "#9E9E9E", "#424242")
            MarkerStatus.ERROR        -> Triple("#EF9A9A", "#F44336", "#B71C1C")
        }

        // ── Gradiente corpo ──
        val corpoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient runs over the full bitmap height, with the middle color stop at 55% of
            // it.
            shader = LinearGradient(0f, 0f, 0f, h.toFloat(),
                intArrayOf(
                    Color.parseColor(colTop),
                    Color.parseColor(colMid),
                    Color.parseColor(colBot)
                ), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        }
        cv.drawPath(pinPath, corpoPaint)

        // ── Riflesso ──
        val rifPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The highlight is centered up and left inside the head, with radius 0.7r, and fades
            // to fully transparent. Filling it with pinPath clips it to the pin outline.
            shader = RadialGradient(cx * 0.7f, r * 0.55f, r * 0.7f,
                intArrayOf(Color.parseColor("#50FFFFFF"), 0x00FFFFFF),
                null, Shader.TileMode.CLAMP)
        }
        cv.drawPath(pinPath, rifPaint)

        // ── Bordo ──
        val bordoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#CCFFFFFF")
            // A stroke straddles the path, so half of this width falls inside the pin.
            strokeWidth = 1.5f * dp
        }
        cv.drawPath(pinPath, bordoPaint)

        // ── Puntino ──
        cv.drawCircle(cx, r + dp * 2f, r * 0.28f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })

        return bmp
    }

    // ── PIN PATH CONDIVISO ─────────────────────────────────────────────────────

    private fun buildPinPath(cx: Float, r: Float, dp: Float, h: Float): Path {
        // Placing the center at r + 2dp leaves the same 2dp top margin as on the sides.
        val cy = r + dp * 2f

        val circlePath = Path().apply {
            addCircle(cx, cy, r, Path.Direction.CW)
        }

        val tailPath = Path().apply {
            // The triangle base lies 0.46r either side and 0.5r below the center, which is inside
            // the circle (about 0.68r from it), so the union has no gap. The apex is on the bottom
            // edge at h.
            moveTo(cx - r * 0.46f, cy + r * 0.50f)
            lineTo(cx + r * 0.46f, cy + r * 0.50f)
            lineTo(cx, h)
            close()
        }

        // The UNION merges both shapes into one outline, so the border stroke does not draw the
        // seam between the head and the tail.
        return Path().apply {
            addPath(circlePath)
            op(tailPath, Path.Op.UNION)
        }
    }

    // ── CLUSTER MARKER ─────────────────────────────────────────────────────────

    fun createClusterBitmap(context: Context, count: Int): Bitmap {
        return clusterBitmapCache.getOrPut(count) {
            buildCluster(context, count)
        }
    }

    private fun buildCluster(context: Context, count: Int): Bitmap {
        val dp       = context.resources.displayMetrics.density
        // The badge steps up in size: 54dp for counts below 10, 62dp for 10–99, and 70dp for 100
        // and above.
        val diameter = when {
            count < 10  -> (54 * dp).toInt()
            count < 100 -> (62 * dp).toInt()
            else        -> (70 * dp).toInt()
        }
        val bmp     = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
        val cv      = Canvas(bmp)
        val cx      = diameter / 2f
        val cy      = diameter / 2f
        // At 54dp and density 2, diameter is 108 px, rOuter is 50, rMiddle is 38 and rInner is 29.
        val rOuter  = diameter / 2f - 2 * dp
        val rMiddle = rOuter * 0.76f
        val rInner  = rOuter * 0.58f

        // ── Alone diffuso ──
        val aloneD = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x2200E5FF }
        cv.drawCircle(cx, cy, rOuter, aloneD)

        // ── Anello intermedio ──
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x5500BCD4 }
        cv.drawCircle(cx, cy, rMiddle, ringPaint)

        // ── Cerchio centrale gradiente ──
        val centroPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient center is raised to 72% of cy, so the lighter color sits toward the top
            // of the disc.
            shader = RadialGradient(cx, cy * 0.72f, rInner,
                intArrayOf(Color.parseColor("#00BCD4"), Color.parseColor("#004D5C")),
                null, Shader.TileMode.CLAMP)
        }
        cv.drawCircle(cx, cy, rInner, centroPaint)

        // ── Bordo bianco cerchio interno ──
        val bordoCirc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = 0xAAFFFFFF.toInt()
            strokeWidth = 1.5f * dp
        }
        cv.drawCircle(cx, cy, rInner, bordoCirc)

        // ── Numero ──
        val testoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 12f * dp
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val bounds = Rect()
        val label = count.toString()
        testoPaint.getTextBounds(label, 0, label.length, bounds)
        // drawText takes a baseline y, so adding half the glyph height to cy centers the digits
        // vertically; Align.CENTER centers them horizontally.
        cv.drawText(label, cx, cy + bounds.height() / 2f, testoPaint)

        return bmp
    }

    // ── RECYCLE ────────────────────────────────────────────────────────────────

    fun clearCache() {
        // Recycled bitmaps become unusable. Any map icon or reference obtained before this call
        // must not be drawn again, and later requests rebuild fresh bitmaps.
        markerBitmapCache.values.forEach { it.recycle() }
        clusterBitmapCache.values.forEach { it.recycle() }
        markerBitmapCache.clear()
        clusterBitmapCache.clear()
    }
}
