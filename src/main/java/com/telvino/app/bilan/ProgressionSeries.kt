package com.telvino.app.bilan

/** Une série de points mensuels pour une métrique. */
data class ProgressionSeries(val metric: ProgressionMetric, val points: List<MonthPoint>)
