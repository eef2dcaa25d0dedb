/*
 * Groups one day's analyzed segments and pauses with any detected bivouacs.
 */
package com.telvino.app.data.gpx

/**
 * Bivouacs defaults to an empty list, so callers may omit it.
 */
data class DayAnalysis(
    val segments: List<AnalyzedSegment>,
    val pauses: List<AnalyzedPause>,
    val bivouacs: List<DetectedTelvino> = emptyList()
)
