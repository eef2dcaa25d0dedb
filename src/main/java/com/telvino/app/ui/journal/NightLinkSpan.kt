package com.telvino.app.ui.journal

/** Pixel bounds of a link bar. */
data class NightLinkSpan(
    val startPx: Float,
    val endPx: Float,
)
