package com.telvino.app.ui.map

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Copyright overlay that wraps the tile source's notice across multiple lines.
 */
internal class WrappingCopyrightOverlay(context: Context) : Overlay() {
    var xOffset = 0
    var yOffset = 0
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        // 10 dp in pixels, e.g. 30 px at density 3.
        textSize = 10f * context.resources.displayMetrics.density
    }

    fun setOffset(xOffset: Int, yOffset: Int) {
        this.xOffset = xOffset
        this.yOffset = yOffset
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Skipping the shadow pass draws the text once per frame.
        if (shadow) return
        val source = mapView.tileProvider.tileSource
        val notice = source?.copyrightNotice.orEmpty()
        if (notice.isEmpty()) return
        textPaint.color = if (source?.name() == MapLayer.SATELLITE.tileSource.name()) {
            Color.WHITE
        } else {
            Color.BLACK
        }
        // The x offset is removed on both sides: a 1080 px map with xOffset 20 wraps at 1040 px,
        // and nothing is drawn when margins leave no width.
        val maxWidth = mapView.width - 2 * xOffset
        if (maxWidth <= 0) return
        val layout = StaticLayout.Builder.obtain(notice, 0, notice.length, textPaint, maxWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()
        // Save and restore keep the translation from shifting whatever draws on this canvas
        // afterwards.
        canvas.save()
        canvas.translate(xOffset.toFloat(), yOffset.toFloat())
        layout.draw(canvas)
        canvas.restore()
    }
}
