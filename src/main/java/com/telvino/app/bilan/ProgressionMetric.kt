/*
 * Enumerates the metrics the progression chart can show; each entry pairs a label string resource
 * and a chart title string resource with an isLine flag.
 */
package com.telvino.app.bilan

import androidx.annotation.StringRes
import com.telvino.app.R

/** Statistique affichée dans le graphique de progression. */
enum class ProgressionMetric(
    @StringRes val labelRes: Int,
    @StringRes val chartTitleRes: Int,
    val isLine: Boolean,
) {
    SORTIES(R.string.bilan_metric_label_sorties, R.string.bilan_metric_chart_title_sorties, isLine = false),
    KM(R.string.bilan_metric_label_km, R.string.bilan_metric_chart_title_km, isLine = false),
    DPLUS(R.string.bilan_metric_label_dplus, R.string.bilan_metric_chart_title_dplus, isLine = false),
    /**
     * VITESSE is the only entry that sets isLine to true; every other metric sets it to false.
     */
    VITESSE(R.string.bilan_metric_label_vitesse, R.string.bilan_metric_chart_title_vitesse, isLine = true),
    BIVOUACS(R.string.bilan_metric_label_bivouacs, R.string.bilan_metric_chart_title_bivouacs, isLine = false),
}
