package com.telvino.app.ui.journal

/**
 * Pace-bar geometry for one card's slot. `slower` selects the side the bar is
 * painted on; `slower` and `paceClass` may be null.
 */
data class PaceBarGeometry(
    val halfFraction: Float,
    val slower: Boolean?,
    val paceClass: Int?,
)
