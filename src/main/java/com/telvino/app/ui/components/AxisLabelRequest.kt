package com.telvino.app.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Une demande d'étiquette. [align] dit comment l'étiquette se cale
 * autour de [AxisLabelRequest].x : début (après), fin (avant), centré.
 */
internal class AxisLabelRequest(
    val text: String,
    val x: Float,
    val align: AxisLabelAlign,
    val color: Color,
    val priority: AxisLabelPriority,
)
