/*
 * Prepares and shows the dialog for a detected telvino. The stop and resume instants are formatted
 * with pattern strings from resources. The year-bearing pattern is used when the two bounds fall
 * in different years, and a lone day-of-month field is swapped for a quoted literal on the first
 * of a month. The gap between the instants is shown as minutes below an hour, otherwise as hours
 * and minutes. The composable puts these into the body text and sends the two buttons to onSplit
 * and onPause, and dismissal also calls onPause.
 */
package com.telvino.app.ui.journal

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvino.app.R
import com.telvino.app.journal.TelvinoQuestion
import com.telvino.app.ui.components.appLocale
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/** Formats the pause bounds of a detected telvino with the given patterns and locale. */
internal fun formatTelvinoDateTimes(
    stopAt: Instant,
    resumeAt: Instant,
    zone: ZoneId,
    locale: Locale,
    pattern: String,
    patternWithYear: String,
    firstDayOfMonth: String,
): TelvinoDateTimes {
    // The same year on both bounds → the short pattern,
    // otherwise the long one with the year included.
    val usedPattern = if (stopAt.atZone(zone).year == resumeAt.atZone(zone).year) pattern else patternWithYear
    // Each bound is checked on its own, so with a stop on the 31st and a resume on the 1st only
    // the resume gets the literal.
    fun format(instant: Instant): String {
        val patternForThisDay =
            if (instant.atZone(zone).dayOfMonth == 1) patternWithDayOfMonthLiteral(usedPattern, firstDayOfMonth) else usedPattern
        // The zone is required because an Instant alone cannot supply date fields, and formatting
        // them without it throws; an invalid pattern resource makes ofPattern throw.
        return DateTimeFormatter.ofPattern(patternForThisDay, locale)
            .withZone(zone)
            .format(instant)
    }
    return TelvinoDateTimes(format(stopAt), format(resumeAt))
}

/**
 * Formats the pause duration (in seconds) using the `journal_analysis_pause_minutes`
 * pattern below an hour (minutes are rounded), otherwise as hours and zero-padded minutes.
 */
internal fun formatTelvinoGapDuration(
    seconds: Double,
    context: Context,
): String {
    // roundToInt rounds halves up: 3569 s gives 59.48, which becomes 59 minutes, while 3570 s
    // gives 59.5, which becomes 60 and moves to the hours branch as 1 and "00".
    val totalMinutes = (seconds / 60.0).roundToInt()
    return if (totalMinutes < 60) {
        context.getString(R.string.journal_analysis_pause_minutes, totalMinutes.toString())
    } else {
        // Hours go in as an Int and minutes as a two-digit string, so 125 minutes gives 2 and
        // "05".
        context.getString(
            R.string.telvino_detected_gap_hours_minutes,
            totalMinutes / 60,
            (totalMinutes % 60).toString().padStart(2, '0'),
        )
    }
}

/** Replaces each lone unquoted `d` field in [pattern] with [literal], quoted. */
internal fun patternWithDayOfMonthLiteral(
    pattern: String,
    literal: String,
): String {
    // Apostrophes in the literal are doubled and the whole literal is wrapped in quotes, so the
    // formatter prints it verbatim rather than reading its letters as fields.
    val replacement = buildString {
        append('\'')
        append(literal.replace("'", "''"))
        append('\'')
    }
    return buildString {
        var index = 0
        var inQuote = false
        while (index < pattern.length) {
            val char = pattern[index]
            // A doubled apostrophe is an escaped quote and must not toggle inQuote, so it is
            // checked before the single-quote case.
            if (char == '\'' && pattern.getOrNull(index + 1) == '\'') {
                append("''")
                index += 2
                continue
            }
            if (char == '\'') {
                inQuote = !inQuote
                append(char)
                index += 1
                continue
            }
            // The whole run of d is consumed and only a run of length 1 is replaced, so "dd" and
            // quoted text stay intact: with literal X, "d MMM 'd'" becomes "'X' MMM 'd'".
            if (!inQuote && char == 'd') {
                val start = index
                while (index < pattern.length && pattern[index] == 'd') {
                    index += 1
                }
                if (index - start == 1) {
                    append(replacement)
                } else {
                    append(pattern, start, index)
                }
                continue
            }
            append(char)
            index += 1
        }
    }
}

@Composable
fun TelvinoDetectedDialog(
    question: TelvinoQuestion,
    onSplit: () -> Unit,
    onPause: () -> Unit,
) {
    val telvino = question.telvino
    val context = LocalContext.current
    val locale = appLocale()
    val dates =
        formatTelvinoDateTimes(
            stopAt = telvino.stopAt,
            resumeAt = telvino.resumeAt,
            zone = telvino.zone,
            locale = locale,
            pattern = stringResource(R.string.telvino_detected_datetime_pattern),
            patternWithYear = stringResource(R.string.telvino_detected_datetime_pattern_with_year),
            firstDayOfMonth = stringResource(R.string.journal_trek_dates_first_day_of_month),
        )
    // Duration.seconds drops any fraction of a second before the conversion to minutes.
    val gapText =
        formatTelvinoGapDuration(
            seconds = Duration.between(telvino.stopAt, telvino.resumeAt).seconds.toDouble(),
            context = context,
        )

    // Dismissing by back press or an outside tap counts the same as the keep button.
    AlertDialog(
        onDismissRequest = onPause,
        confirmButton = { TextButton(onClick = onSplit) { Text(stringResource(R.string.telvino_detected_split)) } },
        dismissButton = { TextButton(onClick = onPause) { Text(stringResource(R.string.telvino_detected_keep)) } },
        title = {
            Text(
                question.trackName?.let { stringResource(R.string.telvino_detected_title_in_track, it) }
                    ?: stringResource(R.string.telvino_detected_title),
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The position counter appears only when more than one question is queued.
                if (question.total > 1) {
                    Text(
                        stringResource(R.string.telvino_detected_counter, question.number, question.total),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    stringResource(
                        R.string.telvino_detected_body,
                        dates.stop,
                        dates.resume,
                        gapText,
                    ),
                )
                Text(stringResource(R.string.telvino_detected_question))
            }
        },
    )
}
