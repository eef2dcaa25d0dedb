package com.telvino.app.bilan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.telvino.app.ui.components.appLocale
import com.telvino.app.ui.components.formatGroupedInt
import com.telvino.app.ui.components.formatKm1

import kotlin.math.ceil

// ---- Graphique à défilement horizontal ----
// Axe des valeurs (vertical, aligné sur la hauteur du graphique) + colonnes mensuelles dans un
// ScrollState partagé.
// Initiales du mois sous chaque colonne ; libellé d'année sous le premier mois de chaque année.

// Largeur minimale de la colonne d'axe à gauche du graphique : sert de plancher si les libellés
// de l'axe sont plus courts que cette largeur.
const val AXIS_MIN_WIDTH_DP = 34f

// Largeur de la sous-colonne (barre / point) réservée à chaque mois.
private val COLUMN_WIDTH = 20.dp
/**
 * A 14 dp bar centred in a 20 dp column leaves 3 dp on each side.
 */
private val BAR_WIDTH = 14.dp
private val CHART_HEIGHT = 80.dp

// Marge entre le texte de l'axe et le bord droit de la colonne d'axe (contre la zone scrollable)
// ; partagée par le calcul de largeur (AxisLabels) et le padding d'affichage.
private val AXIS_END_PADDING = 6.dp

/**
 * Largeur (en dp, Float brut) de la colonne d'axe posée à gauche du graphique : largeur du
 * libellé mesuré le plus large de [labelWidths] + marge fixe [margin], avec [minWidth] pour
 * plancher (pour que les valeurs courtes comme « 900 » ne collent pas au bord gauche du graphique).
 *
 * Fonction pure (paramètres en Float bruts, aucune dépendance Compose).
 */
fun axisColumnWidth(
    labelWidths: List<Float>,
    margin: Float,
    minWidth: Float = AXIS_MIN_WIDTH_DP,
): Float {
    // With no labels the result is max(margin, minWidth).
    val widestLabel = labelWidths.maxOrNull() ?: 0f
    return maxOf(widestLabel + margin, minWidth)
}

@Composable
fun ProgressionChart(series: ProgressionSeries, color: Color, modifier: Modifier = Modifier) {
    // Défilement vers la droite (le plus récent) à l'arrivée et lors d'un changement de série
    // (métrique ou nombre de points).
    val scrollState = rememberScrollState()
    // The keys are the metric and the point count only. New values with the same count do not
    // scroll back to the right.
    LaunchedEffect(series.metric, series.points.size) { scrollState.scrollTo(scrollState.maxValue) }

    val values = series.points.mapNotNull { it.value }
    // Bornes Y pour le tracé : une courbe (série en ligne) démarre au MIN des valeurs pour que le
    // tracé s'étire sur toute la hauteur ; les barres gardent le fond à 0 et un maximum d'au moins 1.
    // Également utilisées pour les libellés d'axe ci-dessous.
    val minValue = if (series.metric.isLine) values.minOrNull() ?: 0.0 else 0.0
    // For bars the maximum is at least 1, so BarChart never divides by zero. A series of nulls or
    // zeros gives max 1, and every bar shows at the 2 dp floor.
    val maxValue = (values.maxOrNull() ?: 0.0).let { if (series.metric.isLine) it else it.coerceAtLeast(1.0) }

    Row(modifier = modifier) {
        // Colonne d'axe à gauche, de la hauteur du graphique.
        AxisLabels(series.metric, minValue, maxValue)
        Column {
            // Tracé principal : seule rangée défilable au geste.
            Row(Modifier.horizontalScroll(scrollState)) {
                if (series.metric.isLine) {
                    LineChart(series, color, minValue, maxValue)
                } else {
                    BarChart(series, color, maxValue)
                }
            }
            // Initiales du mois sous chaque colonne ; le défilement suit le ScrollState du tracé,
            // sans geste propre.
            Row(Modifier.horizontalScroll(scrollState, enabled = false)) {
                series.points.forEach { point ->
                    Box(Modifier.width(COLUMN_WIDTH), contentAlignment = Alignment.Center) {
                        Text(
                            // `appLocale()` : les initiales de mois suivent la langue choisie dans l'app.
                            text = monthInitial(point.yearMonth.month, appLocale()),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // Libellés d'année : au premier point et au premier mois de chaque année ; aux
            // extrémités, ancrés vers l'intérieur.
            Row(Modifier.horizontalScroll(scrollState, enabled = false)) {
                series.points.forEachIndexed { index, point ->
                    val yearChanged = index == 0 || point.yearMonth.year != series.points[index - 1].yearMonth.year
                    Box(Modifier.width(COLUMN_WIDTH), contentAlignment = Alignment.Center) {
                        // A month with no year label still keeps its empty COLUMN_WIDTH box, so
                        // the year row stays aligned with the month row.
                        if (!yearChanged) return@Box
                        // Index 0 is tested first, so a single-point series anchors its year at
                        // the start. The unbounded width lets a four-digit year overflow the 20 dp
                        // column.
                        val alignmentModifier = when (index) {
                            0 -> Modifier.wrapContentWidth(Alignment.Start, unbounded = true)
                            series.points.lastIndex -> Modifier.wrapContentWidth(Alignment.End, unbounded = true)
                            else -> Modifier.wrapContentWidth(unbounded = true)
                        }
                        Text(
                            text = point.yearMonth.year.toString(),
                            modifier = alignmentModifier,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/** Libellés de l'axe des valeurs : max, milieu, min, alignés sur la hauteur du graphique.
 *
 * La largeur de la colonne est celle, mesurée (en dp, convertie via [LocalDensity]), du libellé
 * le plus large des trois affichés, réévaluée quand un libellé, le style ou la densité change.
 * Plancher à [AXIS_MIN_WIDTH_DP], petite marge via [AXIS_END_PADDING]. */
@Composable
private fun AxisLabels(metric: ProgressionMetric, minValue: Double, maxValue: Double) {
    val maxLabel = formatAxisValue(metric, maxValue)
    // For bars the minimum is 0, so the middle label is half the maximum.
    val midLabel = formatAxisValue(metric, (minValue + maxValue) / 2.0)
    val minLabel = formatAxisValue(metric, minValue)

    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall
    val density = LocalDensity.current
    val labelWidthDp = remember(maxLabel, midLabel, minLabel, labelStyle, density) {
        val rawLabelWidths = listOf(maxLabel, midLabel, minLabel).map { label ->
            with(density) {
                // Pixel widths are rounded up before the dp conversion, so a fractional glyph
                // width never clips the label. The style is the same as the one displayed.
                ceil(measurer.measure(label, labelStyle, softWrap = false, maxLines = 1).size.width.toFloat()).toDp().value
            }
        }
        // A widest label of 20 dp plus the 6 dp margin gives 26, which is raised to the 34 dp
        // floor. A 40 dp label gives 46.
        axisColumnWidth(rawLabelWidths, AXIS_END_PADDING.value).dp
    }

    Box(Modifier.width(labelWidthDp).height(CHART_HEIGHT), contentAlignment = Alignment.TopStart) {
        Text(maxLabel, Modifier.align(Alignment.TopEnd).padding(end = AXIS_END_PADDING), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        Text(midLabel, Modifier.align(Alignment.CenterEnd).padding(end = AXIS_END_PADDING), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        Text(minLabel, Modifier.align(Alignment.BottomEnd).padding(end = AXIS_END_PADDING), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}

private fun formatAxisValue(metric: ProgressionMetric, value: Double): String = when (metric) {
    ProgressionMetric.VITESSE -> formatKm1(value)
    else -> formatGroupedInt(value)
}

@Composable
private fun BarChart(series: ProgressionSeries, color: Color, maxValue: Double) {
    Row(Modifier) {
        series.points.forEach { point ->
            Box(Modifier.width(COLUMN_WIDTH).height(CHART_HEIGHT), contentAlignment = Alignment.BottomCenter) {
                // Une barre de 0 s'affiche comme un court trait arrondi (hauteur plancher de 2 dp),
                // pas comme rien.
                val fraction = ((point.value ?: 0.0) / maxValue).coerceIn(0.0, 1.0)
                // On the 80 dp chart, a value of 250 against a max of 1000 gives a 20 dp bar.
                val barHeight = (CHART_HEIGHT.value * fraction).coerceAtLeast(2.0)
                Box(
                    Modifier.width(BAR_WIDTH).height(barHeight.toFloat().dp).background(
                        color, RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp),
                    ),
                )
            }
        }
    }
}

@Composable
private fun LineChart(series: ProgressionSeries, color: Color, minValue: Double, maxValue: Double) {
    // This must stay COLUMN_WIDTH per point so the canvas scrolls in step with the month and year
    // rows.
    val totalWidth = COLUMN_WIDTH * series.points.size
    // If every value in a line series is equal, the range becomes 1.0 and each norm is 0. The
    // curve then sits flat on the bottom edge instead of dividing by zero.
    val axisRange = (maxValue - minValue).let { if (it <= 0) 1.0 else it } // évite une division par 0 si toutes les valeurs sont égales
    Canvas(Modifier.width(totalWidth).height(CHART_HEIGHT)) {
        val step = COLUMN_WIDTH.toPx()
        // Un mois sans valeur n'a pas de point ; la courbe relie les points voisins.
        val offsets = series.points.mapIndexedNotNull { index, point ->
            val v = point.value ?: return@mapIndexedNotNull null
            val norm = (v - minValue) / axisRange
            // Each point is centred in its month column. With a 20 dp step, index 3 lands at 70
            // dp. Y is inverted: norm 1 is the top edge (0) and norm 0 is the bottom edge.
            Offset(x = index * step + step / 2f, y = (size.height - norm * size.height).toFloat())
        }
        // With zero offsets the range is empty, so nothing is drawn and nothing fails. With a
        // single valued month, only its circle is drawn.
        for (i in 0 until offsets.size - 1) {
            drawLine(color, offsets[i], offsets[i + 1], strokeWidth = 2.5.dp.toPx(), cap = StrokeCap.Round)
        }
        offsets.forEach { drawCircle(color, radius = 2.5.dp.toPx(), center = it) }
    }
}
