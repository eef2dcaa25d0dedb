/*
 * Draws one fixed-size rounded photo tile that reports taps and, while editing, opens a long-press
 * menu to adjust or delete that photo. Whether the menu shows is held in state remembered by this
 * tile, so each thumbnail has its own menu. Long-press only opens the menu in edit mode, and
 * leaving edit mode closes it. Each menu item closes the menu before it calls its callback.
 */
package com.telvino.app.ui.journal

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvino.app.R
import com.telvino.app.data.db.LoggedTrackPhotoEntity

/**
 * One 72 dp photo tile. Tapping calls [onClick]; in [editing] mode a long-press opens a menu
 * to adjust or delete the photo.
 */
@Composable
fun PhotoThumbnail(
    photo: LoggedTrackPhotoEntity,
    editing: Boolean,
    onClick: () -> Unit,
    onAdjustClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    // Starts closed and survives recomposition; only the long-press handler, the dismiss request
    // and the two menu items change it.
    var menuOpen by remember { mutableStateOf(false) }
    // If editing turns off while the menu is open, the menu is closed during composition so that
    // it does not stay on screen outside edit mode.
    if (!editing && menuOpen) menuOpen = false
    Box {
        // When not editing, onLongClick is null, so a long-press has no effect; a tap still calls
        // onClick in both modes.
        PhotoTile(
            photo = photo,
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(8.dp))
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = if (editing) { { menuOpen = true } } else null,
                ),
        )
        // Tapping outside the menu or pressing back sends a dismiss request, which only closes the
        // menu and calls neither callback.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            // menuOpen is reset before onAdjustClick runs, so the menu closes whatever the
            // callback does.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.photo_adjust_dialog_title)) },
                leadingIcon = { Icon(Icons.Filled.Place, contentDescription = null) },
                onClick = {
                    menuOpen = false
                    onAdjustClick()
                },
            )
            // Same order as above: the menu closes first, then onDeleteClick is called.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.common_delete_button)) },
                leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) },
                onClick = {
                    menuOpen = false
                    onDeleteClick()
                },
            )
        }
    }
}
