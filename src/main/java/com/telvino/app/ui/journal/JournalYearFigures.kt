package com.telvino.app.ui.journal

import com.telvino.app.ui.components.DisplayFigures

/**
 * Summary figures for the journal: `rows` holds the per-row figures and
 * `total` the overall figures.
 */
data class JournalYearFigures(
    val total: DisplayFigures,
    val rows: List<DisplayFigures>,
)
