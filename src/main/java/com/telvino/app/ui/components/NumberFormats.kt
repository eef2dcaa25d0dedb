package com.telvino.app.ui.components

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToLong

/** Entier arrondi, groupé par milliers selon la locale ("1 234"). */
fun formatGroupedInt(value: Double): String = NumberFormat.getIntegerInstance().format(value.roundToLong())

fun Int.formatGroupedInt(): String = formatGroupedInt(toDouble())

/** Nombre à une décimale exactement, selon la locale ("4,5"). */
fun formatKm1(value: Double): String = String.format(Locale.getDefault(), "%.1f", value)
