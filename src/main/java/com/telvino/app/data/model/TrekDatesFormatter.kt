package com.telvino.app.data.model

import android.content.Context
import com.telvino.app.R
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * Formats a trek's hiking days into [R.string.journal_trek_dates_pair_same_month] /
 * [R.string.journal_trek_dates_pair_cross_month] for exactly two days,
 * [R.string.journal_trek_dates_range_same_month] / [R.string.journal_trek_dates_range_cross_month]
 * for a longer span — or `null` for fewer than two distinct days.
 *
 * Month names come from [locale], wording from [context].
 */
object TrekDatesFormatter {
    /** A span of up to this many hiking days lists every day; a longer one collapses to its ends. */
    const val MAX_ENUMERATED_DAYS = 2

    /** [locale] defaults to the user's chosen language ([AppLocale.of]). */
    fun format(context: Context, days: List<LocalDate>, locale: Locale = AppLocale.of(context)): String? {
        // Dedupe before counting, so [Jun 3, Jun 3, Jun 4] counts as two days and gets pair
        // wording, not range wording.
        val sorted = days.distinct().sorted()
        if (sorted.size < 2) return null
        val first = sorted.first()
        val last = sorted.last()
        // The year is compared too, so January of two different years is not treated as one month.
        val sameMonth = first.month == last.month && first.year == last.year
        // This counts distinct days, not the span: Jun 3 and Jun 9 alone still get pair wording.
        val multiDay = sorted.size > 2
        val firstDay = dayNumber(context, first)
        val lastDay = dayNumber(context, last)
        // Only the last day's year is printed, so Dec 30–Jan 2 shows just the later year.
        val year = last.year
        return if (sameMonth) {
            val month = monthName(last, locale)
            context.getString(
                if (multiDay) R.string.journal_trek_dates_range_same_month
                else R.string.journal_trek_dates_pair_same_month,
                firstDay, lastDay, month, year,
            )
        } else {
            // Crossing a month boundary names both months.
            context.getString(
                if (multiDay) R.string.journal_trek_dates_range_cross_month
                else R.string.journal_trek_dates_pair_cross_month,
                firstDay, monthName(first, locale), lastDay, monthName(last, locale), year,
            )
        }
    }

    private fun monthName(day: LocalDate, locale: Locale): String =
        day.month.getDisplayName(TextStyle.FULL, locale)

    /**
     * The first of the month uses [R.string.journal_trek_dates_first_day_of_month];
     * every other day is just its number.
     */
    private fun dayNumber(context: Context, day: LocalDate): String =
        if (day.dayOfMonth == 1) context.getString(R.string.journal_trek_dates_first_day_of_month)
        else day.dayOfMonth.toString()
}
