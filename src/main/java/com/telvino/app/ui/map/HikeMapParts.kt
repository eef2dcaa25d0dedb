/*
 * Holds a reusable composable that draws the location icon for the map's recenter button, with a
 * localized content description taken from string resources.
 */
package com.telvino.app.ui.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telvino.app.R

object HikeMapParts {
    // Icône du bouton de recentrage de la carte.
    internal val myLocationIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MyLocation, stringResource(R.string.map_controls_recenter_description))
    }
}
