package com.telvino.app.ui.map

/** Mode de coloration du tracé d'analyse, selon l'axe d'allure retenu. */
enum class AnalysisColoring { PACE, SLOPE, SPEED }
