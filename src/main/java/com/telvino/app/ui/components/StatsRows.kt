/*
 * Lays out a track's distance, gain, loss and, for a single-day track, estimated duration as
 * icon-and-text items in a wrapping row. Gain and loss show placeholder strings when the stats
 * have no elevation. The duration item appears only when the duration resolves to a number of
 * seconds.
 */
package com.telvino.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvino.app.R
import com.telvino.app.data.gpx.TrackStats
import com.telvino.app.ui.journal.formatTelvinoGapDuration
import kotlin.math.roundToInt

/** Teinte « gain » : dénivelé positif, modifications à enregistrer. */
val gainIconColor: Color = Color(0xFF2E7D32)

/** Teinte du dénivelé négatif. */
private val lossIconColor: Color = Color(0xFFC62828)

/** Petite icône teintée suivie de son texte. */
@Composable
fun InfoText(text: String, icon: ImageVector, tint: Color) {
    // Icons are decorative, with no content description; each takes 16 dp including its 2 dp end
    // padding.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp).padding(end = 2.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Figures d'une trace : distance, D+ et D− (tirets sans altitude), durée estimée. Sur
 * plusieurs jours ([isOvernight]), la durée n'est portée que par les lignes de chaque jour.
 */
@Composable
fun StatsRows(stats: TrackStats, isOvernight: Boolean = false) {
    val neutral = MaterialTheme.colorScheme.onSurfaceVariant
    // For an overnight track the duration is PlainEstimate, and since only Resolved draws an item,
    // no duration item is shown at all.
    val duration: DurationDisplay = if (isOvernight) {
        DurationDisplay.PlainEstimate
    } else {
        // Minutes become seconds. Example: 90 min gives 5400 s.
        DurationDisplay.Resolved(stats.estimatedDurationMinutes * 60L, isEstimated = true)
    }
    // FlowRow wraps the items onto a new line when the width runs out.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Example: 12345 m gives "12.3" in an English locale, or "12,3" in a French one.
        InfoText(
            stringResource(R.string.format_distance_km, formatKm1(stats.distanceMeters / 1000.0)),
            Icons.Default.Straighten, neutral,
        )
        InfoText(
            if (stats.elevationAvailable) {
                // Rounded to whole metres before grouping. Example: 1234.6 gives 1235, shown as
                // "1,235" in an English locale.
                stringResource(R.string.fmt_stats_rows_gain, stats.elevationGainMeters.roundToInt().formatGroupedInt())
            } else {
                stringResource(R.string.fmt_stats_rows_gain_unavailable)
            },
            Icons.AutoMirrored.Filled.TrendingUp, gainIconColor,
        )
        InfoText(
            if (stats.elevationAvailable) {
                stringResource(R.string.fmt_stats_rows_loss, stats.elevationLossMeters.roundToInt().formatGroupedInt())
            } else {
                stringResource(R.string.fmt_stats_rows_loss_unavailable)
            },
            Icons.AutoMirrored.Filled.TrendingDown, lossIconColor,
        )
        if (duration is DurationDisplay.Resolved) {
            // The context is read during composition and handed to formatTelvinoGapDuration
            // together with the seconds as a Double.
            InfoText(
                stringResource(
                    R.string.fmt_stats_rows_duration_estimated,
                    formatTelvinoGapDuration(duration.seconds.toDouble(), LocalContext.current),
                ),
                Icons.Default.Schedule, neutral,
            )
        }
    }
}
