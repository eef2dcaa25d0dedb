package com.telvino.app.ui.components

/** Priorités du placement des étiquettes d'axe. */
internal enum class AxisLabelPriority { CURSOR, ENDPOINT, TELVINO, INTERMEDIATE }
