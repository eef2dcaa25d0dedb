package com.telvino.app.ui.components

import com.telvino.app.data.gpx.TrackStats
import kotlin.math.floor
import kotlin.math.round

/** Pas d'affichage des distances : 100 m. */
const val DISPLAY_DISTANCE_STEP_METERS: Double = 100.0

/** Pas d'affichage des dénivelés : 1 m. */
const val DISPLAY_ELEVATION_STEP_METERS: Double = 1.0

/**
 * Apportionne un total en unités d'affichage entières sur ses parts. Le total garde sa
 * règle d'arrondi et chaque part est d'abord ramenée à sa partie entière ; l'écart est
 * rattrapé par les plus grands restes (ajout), ou retiré aux plus petits restes non nuls
 * (retrait).
 *
 * @param total total mesuré (mètres).
 * @param parts mesures partielles (mètres).
 * @param step pas de la règle d'affichage (> 0, mètres).
 * @param totalRounding arrondi d'affichage du total.
 * @return les parts, en unités entières.
 */
fun apportionToDisplayedTotal(
    total: Double,
    parts: List<Double>,
    step: Double,
    totalRounding: TotalRounding = TotalRounding.NEAREST,
): List<Long> {
    require(step > 0) { "le pas doit être strictement positif : $step" }
    if (parts.isEmpty()) return emptyList()
    val displayedTotal =
        when (totalRounding) {
            TotalRounding.NEAREST -> round(total / step).toLong()
            TotalRounding.TRUNCATE -> floor(total / step).toLong()
        }.coerceAtLeast(0L)
    val scaledParts =
        parts.map { (it / step).coerceAtLeast(0.0) }
    val floors = LongArray(parts.size) { floor(scaledParts[it]).toLong() }
    val remainders = DoubleArray(parts.size) { scaledParts[it] - floors[it] }
    var missing = displayedTotal - floors.sum()
    var index = 0
    if (missing > 0) {
        val byRemainderDesc = parts.indices.sortedByDescending { remainders[it] }
        while (missing > 0) {
            // The index wraps around, so when more units are missing than there are parts, each
            // part takes extra units in turn, largest remainders first. For example, with step
            // 100, a total of 1260 shows 13; parts of 640 and 620 floor to 6 and 6, and the one
            // missing unit goes to the first part, giving 7 and 6.
            floors[byRemainderDesc[index % byRemainderDesc.size]]++
            missing--
            index++
        }
    } else if (missing < 0) {
        // Only parts that are already above zero can give up a unit, so no part ever goes
        // negative. On equal remainders, the higher index gives first.
        val byRemainderAsc = parts.indices
            .filter { floors[it] > 0 }
            .sortedWith(compareBy({ remainders[it] }, { -it }))
        // Each pass removes at most one unit per part. The loop stops once the sum matches, or
        // when a full pass finds nothing left to remove.
        while (missing < 0) {
            var progressed = false
            for (part in byRemainderAsc) {
                if (missing < 0 && floors[part] > 0) {
                    floors[part]--
                    missing++
                    progressed = true
                }
            }
            if (!progressed) break
        }
    }
    return floors.toList()
}

/**
 * Apportionne des parts sur le total pour les trois figures de distance et de
 * dénivelé : la distance avec l'arrondi au plus proche, les dénivelés tronqués.
 */
fun apportionFigures(total: DisplayFigures, parts: List<DisplayFigures>): List<DisplayFigures> {
    val distances = apportionToDisplayedTotal(
        total.distanceMeters, parts.map { it.distanceMeters }, DISPLAY_DISTANCE_STEP_METERS,
    )
    val gains = apportionToDisplayedTotal(
        total.elevationGainMeters, parts.map { it.elevationGainMeters }, DISPLAY_ELEVATION_STEP_METERS,
        totalRounding = TotalRounding.TRUNCATE,
    )
    val losses = apportionToDisplayedTotal(
        total.elevationLossMeters, parts.map { it.elevationLossMeters }, DISPLAY_ELEVATION_STEP_METERS,
        totalRounding = TotalRounding.TRUNCATE,
    )
    // Units are converted back to meters, so each value is a whole multiple of its step.
    return parts.indices.map { i ->
        DisplayFigures(
            distances[i] * DISPLAY_DISTANCE_STEP_METERS,
            gains[i] * DISPLAY_ELEVATION_STEP_METERS,
            losses[i] * DISPLAY_ELEVATION_STEP_METERS,
        )
    }
}

/** Les trois figures de distance et de dénivelé d'une carte de stats. */
fun TrackStats.toDisplayFigures(): DisplayFigures =
    DisplayFigures(distanceMeters, elevationGainMeters, elevationLossMeters)

/**
 * Les stats de chaque segment avec leurs distances et dénivelés apportionnés au total
 * affiché. Hors altitude disponible, seule la distance est apportionnée et les
 * dénivelés du segment restent inchangés.
 */
fun apportionedSegmentStats(total: TrackStats, segments: List<TrackStats>): List<TrackStats> {
    val displayed = apportionFigures(
        total.toDisplayFigures(),
        segments.map { it.toDisplayFigures() },
    )
    return segments.mapIndexed { index, stats ->
        val figures = displayed[index]
        // Without altitude data, the apportioned elevation figures are dropped and the segment
        // keeps its own.
        if (total.elevationAvailable) {
            stats.copy(
                distanceMeters = figures.distanceMeters,
                elevationGainMeters = figures.elevationGainMeters,
                elevationLossMeters = figures.elevationLossMeters,
            )
        } else {
            stats.copy(
                distanceMeters = figures.distanceMeters,
            )
        }
    }
}
