package com.telvino.app.journal

import com.telvino.app.bilan.BilanRecord
import com.telvino.app.data.gpx.TrackAnalysis
import com.telvino.app.data.gpx.TrackTimeline

/**
 * Le resultat de l'analyse d'une trace : analyse, records et chronologie.
 */
data class JournalAnalysisResult(
    val analysis: TrackAnalysis,
    val records: List<BilanRecord>,
    val timeline: TrackTimeline,
)
