package com.telvino.app.ui.journal

/** Comparative pace phrase shown in the pace readout. */
internal enum class ReadoutPaceWording { SLOWER, USUAL, FASTER, STOPPED }
