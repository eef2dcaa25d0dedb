package com.telvino.app.ui.journal

/**
 * Direction picker for a journal card's phase elevation sub-line: gain, loss or both.
 */
enum class PhaseElevationDisplay { GAIN, LOSS, BOTH }
