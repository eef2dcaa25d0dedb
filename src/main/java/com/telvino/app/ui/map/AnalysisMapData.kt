package com.telvino.app.ui.map

import com.telvino.app.data.gpx.AnalyzedPause
import com.telvino.app.data.gpx.AnalyzedSegment

/** Données d'analyse pour la carte Analyses.
 *  Polylines et pauses sont indexées par jour — `daySegments[0]` = jour 1. */
data class AnalysisMapData(
    val daySegments: List<List<AnalyzedSegment>>,
    val dayPauses: List<List<AnalyzedPause>>,
    val dayPointCounts: List<Int>,
    val coloring: AnalysisColoring,
)
