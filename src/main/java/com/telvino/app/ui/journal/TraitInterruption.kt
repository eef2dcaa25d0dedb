package com.telvino.app.ui.journal

/** An interruption drawn on the track trait: start offset and height, in dp. */
internal data class TraitInterruption(val startDp: Float, val heightDp: Float)
