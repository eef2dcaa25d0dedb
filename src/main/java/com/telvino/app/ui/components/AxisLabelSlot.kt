package com.telvino.app.ui.components

/** Une étiquette placée : son emprise réservée et sa priorité. */
internal data class AxisLabelSlot(
    val left: Float,
    val width: Float,
    val priority: AxisLabelPriority,
)
