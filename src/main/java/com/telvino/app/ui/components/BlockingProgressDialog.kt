package com.telvino.app.ui.components

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.telvino.app.R
import kotlinx.coroutines.delay

// Two-sided anti-flicker envelope: an operation that finishes before this
// elapsed-real-time delay never shows the dialog at all.
const val BLOCKING_DIALOG_APPEARANCE_DELAY_MILLIS: Long = 200

// A dialog that did appear stays at least this long.
const val BLOCKING_DIALOG_MINIMUM_VISIBLE_MILLIS: Long = 500

/**
 * Pure decision core for the "show after the appearance delay, keep visible
 * at least the minimum visible time" contract. Time is injected so the
 * threshold boundaries can be checked without a real clock.
 *
 * @param operationStartedAtMillis elapsed-real-time when the operation began,
 *   or null when no operation is in flight anymore.
 * @param shownAtMillis elapsed-real-time when the dialog appeared, or null if
 *   it is not shown.
 * @param nowMillis current elapsed-real-time.
 */
internal fun antiFlashDecision(
    operationStartedAtMillis: Long?,
    shownAtMillis: Long?,
    nowMillis: Long,
    appearanceDelayMillis: Long = BLOCKING_DIALOG_APPEARANCE_DELAY_MILLIS,
    minimumVisibleMillis: Long = BLOCKING_DIALOG_MINIMUM_VISIBLE_MILLIS
): AntiFlashDecision = if (operationStartedAtMillis != null) {
    // Operation running: visible from `showAt`, or a future re-check
    // deadline if the appearance delay has not been reached yet.
    if (shownAtMillis != null) {
        // No re-check is needed here, since the operation finishing changes operationStartedAt and
        // restarts the loop.
        AntiFlashDecision(visible = true, shownAtMillis = shownAtMillis, recheckInMillis = null)
    } else {
        // Example: started at 1000, now 1150, delay 200, so remaining is 50 and the next check
        // comes 50 ms later. A remaining of exactly 0 shows the dialog.
        val remaining = appearanceDelayMillis - (nowMillis - operationStartedAtMillis)
        if (remaining > 0) {
            AntiFlashDecision(visible = false, shownAtMillis = null, recheckInMillis = remaining)
        } else {
            AntiFlashDecision(visible = true, shownAtMillis = nowMillis, recheckInMillis = null)
        }
    }
} else {
    // Operation finished: hide, but only after the minimum visible time
    // has elapsed since the dialog appeared (if it ever appeared at all).
    if (shownAtMillis == null) {
        // The dialog never appeared, so it hides at once with no grace period.
        AntiFlashDecision(visible = false, shownAtMillis = null, recheckInMillis = null)
    } else {
        // Example: shown at 2000, finished at 2300, minimum 500, so remaining is 200 and the
        // dialog stays up for 200 ms more.
        val remaining = minimumVisibleMillis - (nowMillis - shownAtMillis)
        if (remaining > 0) {
            AntiFlashDecision(visible = true, shownAtMillis = shownAtMillis, recheckInMillis = remaining)
        } else {
            AntiFlashDecision(visible = false, shownAtMillis = null, recheckInMillis = null)
        }
    }
}

/**
 * Global anti-flicker progress dialog. Pure UI: all timing decisions
 * are delegated to [antiFlashDecision] so the component itself stays a thin
 * rendering layer. The dialog cannot be dismissed by back press or by
 * clicking outside.
 */
@Composable
fun BlockingProgressDialog(
    progress: BlockingProgress?,
    appearanceDelayMillis: Long = BLOCKING_DIALOG_APPEARANCE_DELAY_MILLIS,
    minimumVisibleMillis: Long = BLOCKING_DIALOG_MINIMUM_VISIBLE_MILLIS,
) {
    var operationStartedAt by remember { mutableStateOf<Long?>(null) }
    var shownAt by remember { mutableStateOf<Long?>(null) }
    var visible by remember { mutableStateOf(false) }
    // Cache the last non-null payload so the dialog can show its content
    // during the minimum-visible grace period, after the source has
    // already returned to null.
    var cached by remember { mutableStateOf<BlockingProgress?>(null) }

    val inFlight = progress != null
    // Keyed on null versus non-null only, so updates to the title or counts during one operation
    // do not reset the start time.
    LaunchedEffect(inFlight) {
        operationStartedAt = if (inFlight) SystemClock.elapsedRealtime() else null
    }
    LaunchedEffect(progress) {
        // A null payload keeps the previous one, so the last content stays on screen during the
        // grace period. A later operation replaces it.
        if (progress != null) cached = progress
    }
    LaunchedEffect(operationStartedAt, shownAt) {
        while (true) {
            val now = SystemClock.elapsedRealtime()
            val decision = antiFlashDecision(
                operationStartedAtMillis = operationStartedAt,
                shownAtMillis = shownAt,
                nowMillis = now,
                appearanceDelayMillis = appearanceDelayMillis,
                minimumVisibleMillis = minimumVisibleMillis,
            )
            visible = decision.visible
            // Writing a new shownAt restarts this effect, because it is one of the keys, so the
            // loop breaks and the restarted run re-evaluates. When the value is unchanged, the
            // loop sleeps for the re-check time, or stops when there is nothing left to wait for.
            if (decision.shownAtMillis == shownAt) {
                val delayMs = decision.recheckInMillis ?: break
                delay(delayMs)
            } else {
                shownAt = decision.shownAtMillis
                break
            }
        }
    }

    val current = cached
    // Both are needed, since visible can be true while no payload has been cached yet.
    if (visible && current != null) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(current.title) },
            text = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 3.dp,
                    )
                    val counter = countableProgress(current.done, current.total)
                    Text(
                        if (counter != null) {
                            stringResource(R.string.msg_blocking_progress_counter, counter.first, counter.second)
                        } else {
                            // Indeterminate fallback when the operation
                            // cannot be counted.
                            stringResource(R.string.msg_blocking_progress_indeterminate)
                        },
                    )
                }
            },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
        )
    }
}

/**
 * Returns a (done, total) pair only when BOTH counts are present and the
 * total is positive, otherwise null so the caller can fall back to
 * indeterminate wording.
 */
fun countableProgress(done: Int?, total: Int?): Pair<Int, Int>? {
    val d = done ?: return null
    val t = total ?: return null
    // A total of zero or below falls back to indeterminate wording. done is not checked against
    // total and is passed through unchanged.
    if (t <= 0) return null
    return d to t
}
