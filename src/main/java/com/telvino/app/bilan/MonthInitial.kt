package com.telvino.app.bilan

import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

/** Initiale du mois sous une colonne du graphique ("J", "F", "M"…), dans [locale]. */
fun monthInitial(month: Month, locale: Locale): String =
    month.getDisplayName(TextStyle.NARROW_STANDALONE, locale).uppercase(locale)
