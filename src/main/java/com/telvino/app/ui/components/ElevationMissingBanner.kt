/*
 * Shows a full-width, rounded, neutral-toned banner that tells the user the route has no elevation
 * data, placing a small info icon beside a localized message, both in the muted onSurfaceVariant
 * color.
 */
package com.telvino.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telvino.app.R

/**
 * Signale l'absence de dénivelé sur l'itinéraire, au ton info (icône ⓘ sans
 * teinte d'alerte).
 */
@Composable
fun ElevationMissingBanner(modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, and the background is drawn before the
    // padding, so the tint also fills the 12 dp by 8 dp inner margin.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceContainerHigh,
                RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With a null contentDescription, accessibility services skip the icon and announce only
        // the message text.
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Because the row is top-aligned, a message that wraps onto several lines keeps the icon
        // beside its first line.
        Text(
            text = stringResource(R.string.elevation_missing_banner),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
