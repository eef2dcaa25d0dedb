package com.telvino.app.ui.map

import androidx.compose.ui.graphics.Color

/**
 * Palettes de couleurs des tronçons d'analyse, une par mode de coloration (cinq classes chacune).
 */
object AnalysisColors {
    val pace: List<Color> = listOf(
        Color(0xFFB85C12),
        Color(0xFFE39A55),
        Color(0xFF8E9186),
        Color(0xFF6FA8CC),
        Color(0xFF2B6F9E),
    )
    val slope: List<Color> = listOf(
        Color(0xFFA9C6A0),
        Color(0xFFD4B94E),
        Color(0xFFD98E48),
        Color(0xFFA85A1E),
        Color(0xFF5E2E0C),
    )
    /** Dégradé du bleu clair au bleu foncé. */
    val speed: List<Color> = listOf(
        Color(0xFFA9CBE0),
        Color(0xFF7FB2D3),
        Color(0xFF4F93C0),
        Color(0xFF2B72A3),
        Color(0xFF154F7A),
    )
    /** Gris utilisé hors classe (index absent ou hors palette). */
    val neutral: Color = Color(0xFF8E9186)

    /**
     * Maps a coloring mode and class index to a segment color.
     */
    fun colorFor(coloring: AnalysisColoring, classIndex: Int?): Color {
        // A missing class index always yields neutral, whatever the mode.
        if (classIndex == null) return neutral
        val palette = when (coloring) {
            AnalysisColoring.PACE -> pace
            AnalysisColoring.SLOPE -> slope
            AnalysisColoring.SPEED -> speed
        }
        // Negative or out-of-range indices (five classes, 0 to 4) fall back to neutral instead of
        // throwing.
        return palette.getOrElse(classIndex) { neutral }
    }
}
