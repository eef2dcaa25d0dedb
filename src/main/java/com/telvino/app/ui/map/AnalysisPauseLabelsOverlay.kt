/*
 * Draws a rounded dark label with centred white text above each given geographic point on an
 * osmdroid map. All sizes are multiplied by the density passed in. Both paints are built once and
 * reused on every draw.
 */
package com.telvino.app.ui.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.text.TextPaint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Overlay qui affiche une pastille de texte au-dessus de chaque point donné — habillage léger
 * (fond sombre translucide + texte blanc).
 */
internal class AnalysisPauseLabelsOverlay(
    private val labels: List<Pair<GeoPoint, String>>,
    private val density: Float,
) : Overlay() {

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 12f * this@AnalysisPauseLabelsOverlay.density
        textAlign = Paint.Align.CENTER
    }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CC1B1B1B") // ~80 % opacité, gris-noir
        style = Paint.Style.FILL
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Skips the shadow pass so that each label is painted only once per frame.
        if (shadow) return
        val pt = Point()
        val labelMargin = 4f * density
        val markerOffsetY = 11f * density

        for ((geo, label) in labels) {
            // The single reused Point receives the current screen pixel position of each
            // geographic point.
            mapView.projection.toPixels(geo, pt)
            val textWidth = textPaint.measureText(label)
            val centerX = pt.x.toFloat()
            // Pastille juste au-dessus du point.
            val left = centerX - textWidth / 2f - labelMargin
            val right = centerX + textWidth / 2f + labelMargin
            // At density 2, the bottom edge sits 22 + 8 = 30 px above the point, and the box is 28
            // px tall.
            val bottom = pt.y.toFloat() - markerOffsetY - labelMargin
            val top = bottom - 14f * density
            canvas.drawRoundRect(left, top, right, bottom, 4f * density, 4f * density, backgroundPaint)
            // Placing the baseline 4 density units above the box bottom keeps the 12-unit text
            // inside the 14-unit box.
            canvas.drawText(label, centerX, bottom - 4f * density, textPaint)
        }
    }
}
