/*
 * Shows a dialog that edits a photo's rotation and crop as local state, previews the image with
 * the crop frame drawn over it, and hands the result out through onConfirm. The adjustments state
 * is the hub: the rotate and reset buttons replace it, PhotoAdjustGestureHandler receives it
 * together with the pixel bounds of the image box, and the draw pass reads it to place the frame.
 * Those bounds come from the box size measured by onSizeChanged, so the gestures and the frame
 * follow the laid-out size. Every Position menu entry closes the menu before calling its callback.
 */
package com.telvino.app.ui.journal

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.telvino.app.R
import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.photo.NormalizedCropRect
import com.telvino.app.data.photo.PhotoAdjustments
import com.telvino.app.data.photo.adjustedBy
import java.io.File

/**
 * Réglage d'une photo : rotation par quarts de tour et recadrage par les poignées, rendus par
 * [onConfirm] ; le menu Position la déplace sur la trace, la replace selon son GPS ou son heure
 * ([autoPosition]), la retire de la carte ou l'y remet, et ouvre sa légende.
 */
@Composable
internal fun PhotoAdjustDialog(
    photo: LoggedTrackPhotoEntity,
    autoPosition: AutoPositionMenuEntry,
    onReposition: () -> Unit,
    onRestorePosition: () -> Unit,
    onShownOnMapChange: (Boolean) -> Unit,
    onEditCaption: () -> Unit,
    onConfirm: (PhotoAdjustments) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on photo.id, so a different photo starts again from its own stored adjustments. Edits
    // to the same photo survive recomposition.
    val adjustments = remember(photo.id) { mutableStateOf(photo.adjustments) }
    val context = LocalContext.current
    val density = LocalDensity.current
    val turns = adjustments.value.normalizedRotationQuarterTurns
    // The crop is drawn over the whole rotated image, so only the rotation is applied here.
    val request = remember(photo.filePath, turns) {
        // The stored path is resolved against the app's files directory. A change in turns
        // rebuilds the request, so the preview shows the new rotation.
        ImageRequest.Builder(context).data(File(context.filesDir, photo.filePath)).adjustedBy(PhotoAdjustments(turns)).build()
    }
    // Shows the missing-photo drawable when the image cannot be loaded.
    val painter = rememberAsyncImagePainter(request, error = painterResource(R.drawable.ic_photo_missing))
    val size = painter.intrinsicSize
    // Width-to-height ratio of the loaded image. It stays 1 while the size is unspecified or a
    // side is zero, for example before loading finishes.
    val ratio = if (size.isSpecified && size.width > 0f && size.height > 0f) size.width / size.height else 1f
    // Pixel size of the image box, zero until the first layout. It defines the bounds used for
    // gestures and drawing.
    var box by remember { mutableStateOf(IntSize.Zero) }
    var menuOpen by remember { mutableStateOf(false) }
    // The bounds start at 0,0 because both pointer and draw coordinates are local to the box.
    val bounds = CropFrame(0f, 0f, box.width.toFloat(), box.height.toFloat())
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.photo_adjust_dialog_title)) },
        text = {
            Column {
                // For a portrait ratio below 1, the height constraint is matched first, so a tall
                // image stays within the 360 dp cap and narrows instead.
                Box(
                    Modifier.heightIn(max = 360.dp).aspectRatio(ratio, matchHeightConstraintsFirst = ratio < 1f)
                        .onSizeChanged { box = it }
                        .pointerInput(bounds, PhotoAdjustGestureHandler(bounds, with(density) { 24.dp.toPx() }, adjustments, with(density) { 48.dp.toPx() }))
                        .drawWithContent {
                            drawContent()
                            // A null crop is drawn as the full frame, so the handles sit on the
                            // image edges.
                            drawCropFrame(toFrame(adjustments.value.cropRect ?: NormalizedCropRect.FULL, bounds))
                        },
                ) { Image(painter, photo.caption, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds) }
                Text(stringResource(R.string.photo_adjust_gesture_hint), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
                Row {
                    // Each rotate button swaps in a new adjustments value. Its turns feed the
                    // image request key, which reloads the rotated preview.
                    IconButton(onClick = { adjustments.value = adjustments.value.rotatedLeft() }) {
                        Icon(Icons.AutoMirrored.Filled.RotateLeft, stringResource(R.string.photo_adjust_rotate_left_button))
                    }
                    IconButton(onClick = { adjustments.value = adjustments.value.rotatedRight() }) {
                        Icon(Icons.AutoMirrored.Filled.RotateRight, stringResource(R.string.photo_adjust_rotate_right_button))
                    }
                    // Reset drops both the rotation and the crop by assigning
                    // PhotoAdjustments.NONE.
                    TextButton(onClick = { adjustments.value = PhotoAdjustments.NONE }) { Text(stringResource(R.string.photo_adjust_reset_button)) }
                    Box {
                        TextButton(onClick = { menuOpen = true }) { Text(stringResource(R.string.photo_adjust_action_bar_position)) }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            @Composable
                            fun item(label: Int, enabled: Boolean = true, action: () -> Unit) =
                                DropdownMenuItem(text = { Text(stringResource(label)) }, enabled = enabled, onClick = { menuOpen = false; action() })
                            // The current adjustments go to onConfirm before onReposition runs, so
                            // edits made in the dialog are handed out before the move.
                            item(R.string.photo_adjust_menu_reposition) { onConfirm(adjustments.value); onReposition() }
                            // HIDDEN adds no entry. The ALREADY_THERE states show the matching
                            // entry disabled, and both GPS and time entries call
                            // onRestorePosition.
                            when (autoPosition) {
                                AutoPositionMenuEntry.HIDDEN -> Unit
                                AutoPositionMenuEntry.GPS_ENABLED, AutoPositionMenuEntry.GPS_ALREADY_THERE ->
                                    item(R.string.photo_adjust_menu_restore_gps, autoPosition == AutoPositionMenuEntry.GPS_ENABLED, onRestorePosition)
                                AutoPositionMenuEntry.TIME_ENABLED, AutoPositionMenuEntry.TIME_ALREADY_THERE ->
                                    item(R.string.photo_adjust_menu_restore_time, autoPosition == AutoPositionMenuEntry.TIME_ENABLED, onRestorePosition)
                            }
                            // The entry offers the opposite of the photo's current shownOnMap
                            // value.
                            if (photo.shownOnMap) {
                                item(R.string.photo_adjust_menu_remove_from_map) { onShownOnMapChange(false) }
                            } else {
                                item(R.string.photo_adjust_menu_restore_on_map) { onShownOnMapChange(true) }
                            }
                            // The caption entry uses the gallery caption placeholder string as its
                            // label.
                            item(R.string.photo_gallery_caption_placeholder, action = onEditCaption)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(adjustments.value) }) { Text(stringResource(R.string.common_done_button)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel_button)) } },
    )
}

/** Voile hors du cadre de recadrage, son contour et ses poignées. */
private fun DrawScope.drawCropFrame(frame: CropFrame) {
    // The half-transparent black shade covers four bands around the frame. Full-width bands sit
    // above and below it, and strips at the frame's height sit to its left and right, so no area
    // is shaded twice.
    val shade = Color.Black.copy(alpha = 0.5f)
    drawRect(shade, size = Size(size.width, frame.top))
    drawRect(shade, Offset(0f, frame.bottom), Size(size.width, size.height - frame.bottom))
    drawRect(shade, Offset(0f, frame.top), Size(frame.left, frame.height))
    drawRect(shade, Offset(frame.right, frame.top), Size(size.width - frame.right, frame.height))
    // A 2 dp white outline marks the crop edges on top of the shade.
    drawRect(Color.White, Offset(frame.left, frame.top), Size(frame.width, frame.height), style = Stroke(2.dp.toPx()))
    // Handle dots are drawn at the same fx and fy places that cropHandleAt measures touches from.
    CropHandle.entries.forEach { drawCircle(Color.White, 6.dp.toPx(), Offset(frame.left + it.fx * frame.width, frame.top + it.fy * frame.height)) }
}
