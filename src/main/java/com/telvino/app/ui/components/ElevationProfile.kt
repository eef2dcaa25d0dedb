/*
 * Draws a fixed-height elevation profile on a Canvas from the smoothed elevation and cumulative
 * distance series, which are recomputed only when the points or the breaks change. It first draws
 * the full curve in the primary colour, then overpaints the coloured ranges more thickly, then
 * adds pause dots, dashed telvino lines, telvino dots and the top altitude label. Distance labels
 * along the bottom are placed in priority order, and any label that would collide with one already
 * placed is dropped. With no elevation, or fewer than two points, only the placeholder box is
 * shown.
 */
package com.telvino.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.telvino.app.R
import com.telvino.app.data.gpx.TrackStatsCalculator
import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.model.TrackPoint
import kotlin.math.roundToInt

/**
 * Shared by the placeholder and the canvas, so the layout height is the same with or without
 * elevation data.
 */
private val PROFILE_HEIGHT = 94.dp

/**
 * Profil d'altitude (altitude lissée selon la distance cumulée). La courbe n'est pas reliée
 * au-dessus des pas de [segmentBreakIndices] ; une ligne pointillée marque chaque index de
 * [telvinoPinIndices] et un point la position de chaque telvino de [telvinoMapPoints] ; les plages
 * de [colorRanges] sont tracées dans leur couleur et chaque pause de [pauses] est marquée.
 * Sans altitude, [showEmptyPlaceholder] affiche le libellé « indisponible ».
 */
@Composable
fun ElevationProfile(
    points: List<TrackPoint>,
    segmentBreakIndices: Set<Int>,
    telvinoPinIndices: List<Int>,
    telvinoMapPoints: List<TelvinoPoint>,
    modifier: Modifier = Modifier,
    showEmptyPlaceholder: Boolean = true,
    colorRanges: List<ProfileColorRange> = emptyList(),
    pauses: List<ProfilePause> = emptyList(),
) {
    // Remembered per points and breaks, so recompositions for other reasons reuse the series.
    val series = remember(points, segmentBreakIndices) { TrackStatsCalculator.series(points, segmentBreakIndices) }
    val elevation = series.smoothedElevationMeters
    if (elevation == null || points.size < 2) {
        Box(modifier.fillMaxWidth().height(PROFILE_HEIGHT), contentAlignment = Alignment.Center) {
            if (showEmptyPlaceholder) {
                Text(
                    stringResource(R.string.elevation_profile_unavailable),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        return
    }
    val distances = series.cumulativeDistanceMeters
    val lineColor = MaterialTheme.colorScheme.primary
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val telvinoColor = colorResource(R.color.marker_telvino)
    val labelStyle = MaterialTheme.typography.labelSmall
    val measurer = rememberTextMeasurer()
    val minElevation = elevation.min()
    val maxElevation = elevation.max()
    val totalKm = distances.last() / 1000.0
    // Besides the start and end labels, each in-range telvino pin adds its km label at a position
    // given as a fraction of the width.
    val labelRequests = buildList {
        add(AxisLabelRequest("0", 0f, AxisLabelAlign.START, labelColor, AxisLabelPriority.ENDPOINT))
        add(AxisLabelRequest(formatKm1(totalKm), 1f, AxisLabelAlign.END, labelColor, AxisLabelPriority.ENDPOINT))
        telvinoPinIndices.filter { it in distances.indices }.forEach { index ->
            val km = distances[index] / 1000.0
            // A zero-length track puts every pin label at the left edge instead of dividing by
            // zero.
            val x = if (totalKm > 0.0) (km / totalKm).toFloat() else 0f
            add(AxisLabelRequest(formatKm1(km), x, AxisLabelAlign.CENTER, telvinoColor, AxisLabelPriority.TELVINO))
        }
    }
    Canvas(modifier.fillMaxWidth().height(PROFILE_HEIGHT)) {
        // The height of "0" reserves a bottom strip for the distance labels. plotHeight then
        // leaves a further 2 dp above that strip.
        val labelHeight = measurer.measure("0", labelStyle).size.height.toFloat()
        val plotHeight = size.height - labelHeight - 2.dp.toPx()
        // Span is at least 1 m, so a flat profile does not divide by zero and is drawn along the
        // bottom of the plot.
        val span = (maxElevation - minElevation).coerceAtLeast(1.0)
        val maxDistance = distances.last().coerceAtLeast(1.0)
        // Example: distance 2500 m on a 10000 m track with a 400 px width gives x = 100.
        fun xOf(index: Int) = (distances[index] / maxDistance * size.width).toFloat()
        // Inverted because canvas y grows downward. Example: min 1000, max 1500, elevation 1250
        // and plotHeight 80 give y = 80 - 250 / 500 * 80 = 40.
        fun yOf(index: Int) = (plotHeight - (elevation[index] - minElevation) / span * plotHeight).toFloat()

        // Starts at from and steps to to; a range whose start is after its end produces only the
        // initial move.
        fun pathOf(from: Int, to: Int) = Path().apply {
            moveTo(xOf(from), yOf(from))
            for (k in from + 1..to) {
                // A break leaves the step (k-1, k) undrawn.
                if (k - 1 in segmentBreakIndices) moveTo(xOf(k), yOf(k)) else lineTo(xOf(k), yOf(k))
            }
        }
        drawPath(pathOf(0, points.lastIndex), lineColor, style = Stroke(width = 2.dp.toPx()))
        // A range is skipped unless both ends are valid point indices.
        colorRanges.filter { it.startIndex in points.indices && it.endIndex in points.indices }.forEach { range ->
            drawPath(pathOf(range.startIndex, range.endIndex), range.color, style = Stroke(width = 3.dp.toPx()))
        }
        pauses.filter { it.startIndex in points.indices }.forEach { pause ->
            drawCircle(labelColor, 3.dp.toPx(), Offset(xOf(pause.startIndex), yOf(pause.startIndex)))
        }
        // Each pin draws a vertical line from the top down to the bottom of the plot, not into the
        // label strip, as 6 px dashes with 6 px gaps.
        telvinoPinIndices.filter { it in points.indices }.forEach { index ->
            drawLine(
                telvinoColor, Offset(xOf(index), 0f), Offset(xOf(index), plotHeight),
                strokeWidth = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
            )
        }
        telvinoMapPoints.filter { it.trackPointIndex in points.indices }.forEach { point ->
            drawCircle(telvinoColor, 4.dp.toPx(), Offset(xOf(point.trackPointIndex), yOf(point.trackPointIndex)))
        }
        // The top-left label shows the maximum smoothed elevation, rounded and grouped.
        drawText(measurer, "${maxElevation.roundToInt().formatGroupedInt()} m", Offset(2f, 0f), labelStyle.copy(color = labelColor))
        // Higher-priority labels are placed first; a label that would overlap a placed one is dropped.
        val slots = mutableListOf<AxisLabelSlot>()
        val gap = 4.dp.toPx()
        // sortedBy is stable, so labels of equal priority keep the order in which they were added.
        labelRequests.sortedBy { it.priority.ordinal }.forEach { request ->
            val layout = measurer.measure(request.text, labelStyle.copy(color = request.color))
            val width = layout.size.width.toFloat()
            val x = request.x * size.width
            // Each label is clamped so it stays inside the canvas; a label wider than the canvas
            // starts at 0.
            val left = when (request.align) {
                AxisLabelAlign.START -> x
                AxisLabelAlign.END -> x - width
                AxisLabelAlign.CENTER -> x - width / 2f
            }.coerceIn(0f, (size.width - width).coerceAtLeast(0f))
            // Overlap test on intervals widened by gap. Example: a slot at 0 with width 20 and a 4
            // px gap rejects a label at 22 (22 < 24) but keeps one at 24.
            if (slots.none { left < it.left + it.width + gap && it.left < left + width + gap }) {
                slots += AxisLabelSlot(left, width, request.priority)
                drawText(layout, topLeft = Offset(left, size.height - labelHeight))
            }
        }
    }
}
