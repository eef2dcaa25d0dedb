package com.telvino.app.bilan

import java.time.YearMonth

/** Un point mensuel d'une série, avec la valeur de la métrique (éventuellement null). */
data class MonthPoint(val yearMonth: YearMonth, val value: Double?)
