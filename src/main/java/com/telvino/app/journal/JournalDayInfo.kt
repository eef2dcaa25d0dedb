package com.telvino.app.journal

import com.telvino.app.data.gpx.RealDurationCalculator
import java.time.LocalDate

data class JournalDayInfo(
    val dayCount: Int,
    val dates: List<LocalDate>,
    val realDuration: RealDurationCalculator.RealDuration? = null,
    val elevationAvailable: Boolean = true
) {
    /**
     * One telvino per night between days (e.g. 3 days give 2). Never below zero, even for zero
     * days.
     */
    val telvinoCount: Int get() = (dayCount - 1).coerceAtLeast(0)
}
