/*
 * Journal photo display helpers. PhotoTile loads a logged photo from the app's files directory
 * with its adjustments applied through adjustedBy. clampToBounds limits how far a zoomed photo may
 * pan. The remaining values fix the overlay colour, the expand icon, and the sheet stop and map
 * rules used while a photo's position is being placed.
 */
package com.telvino.app.ui.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.telvino.app.R
import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.photo.adjustedBy
import com.telvino.app.ui.components.DrawerStop
import com.telvino.app.ui.map.PlacementModeOverlayRules
import java.io.File

/**
 * Une photo du journal, tournée et recadrée selon ses réglages ; l'image de photo introuvable
 * quand son fichier a disparu.
 */
@Composable
internal fun PhotoTile(photo: LoggedTrackPhotoEntity, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    val context = LocalContext.current
    // Rebuilt only when the file path or the adjustments change, so recomposing the same photo
    // reuses the request; filePath is relative to filesDir.
    val request = remember(photo.filePath, photo.adjustments) {
        ImageRequest.Builder(context).data(File(context.filesDir, photo.filePath)).adjustedBy(photo.adjustments).build()
    }
    // A file that cannot be loaded shows ic_photo_missing instead of an empty area.
    AsyncImage(
        model = request,
        contentDescription = photo.caption,
        modifier = modifier,
        contentScale = contentScale,
        error = painterResource(R.drawable.ic_photo_missing),
    )
}

/** Voile sur une case choisie de la grille. */
internal val SelectedOverlayColor = Color.Black.copy(alpha = 0.35f)

internal val expandPhotoIcon = Icons.Filled.OpenInFull

/** Garde la photo agrandie [scale] fois dans son cadre de [width] × [height] px. */
internal fun clampToBounds(offset: Offset, scale: Float, width: Int, height: Int): Offset {
    // At scale s the image overflows its frame by (s − 1) × size, half on each side, which is the
    // most it can move. Width 1000 at scale 2 gives maxX 500, so an x offset of 700 becomes 500;
    // at scale 1 both limits are 0.
    val maxX = width * (scale - 1f) / 2f
    val maxY = height * (scale - 1f) / 2f
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/** Palier de la feuille pendant le placement d'une photo : la carte reste visible. */
internal val PhotoPlacementDrawerStop = DrawerStop.SUMMARY

/** Pendant le placement d'une photo, seul son marqueur se déplace sur la carte. */
internal val PhotoPlacementOverlayRules = PlacementModeOverlayRules(
    trackTapOverlayEnabled = false,
    photoMarkersInteractive = false,
    telvinoMarkersDraggable = false,
    cursorDraggable = false,
    cursorBubbleReopens = false,
)
