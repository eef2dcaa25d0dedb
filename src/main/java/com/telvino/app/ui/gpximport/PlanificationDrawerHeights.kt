package com.telvino.app.ui.gpximport

/**
 * Pixel heights for the planification drawer, built by computePlanificationDrawerHeights.
 */
data class PlanificationDrawerHeights(
    val summaryHeightPx: Float,
    val profileHeightPx: Float,
    /** Hauteur du bottom sheet de détail au stade “segments visibles”. */
    val detailHeightPx: Float,
    /** Scroll max interne à placer sur l'écran des segments. */
    val segmentsMaxHeightPx: Float,
)
