package com.telvino.app.ui.journal

/**
 * Heures d'arrêt et de reprise déjà formatées en chaîne.
 */
internal data class TelvinoDateTimes(val stop: String, val resume: String)
