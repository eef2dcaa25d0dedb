/*
 * Draws one square photo cell of a lazy grid, with both selection and viewer opening kept in state
 * that the caller owns. The cell reads the Uri at its index, shows it cropped to fill, and adds a
 * tint and check mark while that Uri is in the selected set. Tapping the cell body stores a new
 * selection set. A small top-left button instead writes this cell's index into viewerIndex, for
 * whatever shows the full-size photo.
 */
package com.telvino.app.ui.journal

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telvino.app.R

internal class PhotoGridItem(
    private val items: List<Uri>,
    private val selected: MutableState<Set<Uri>>,
    private val viewerIndex: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val uri = items[index]
        // The state is read during composition, so storing a new selection set recomposes this
        // cell and the overlay follows it.
        val isSelected = selected.value.contains(uri)
        // Padding comes before the aspect ratio and clip, so the 2dp gap sits outside the rounded
        // 4dp corners and the space inside it is kept square.
        val cellModifier = Modifier
            .padding(2.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(4.dp))
        Box(
            modifier = cellModifier
                .clickable { selected.value = selected.value.toggleSelection(uri) },
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = uri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(SelectedOverlayColor),
                )
                // The second 2dp padding comes after the primary background, so the tick stays
                // inset within its colored circle.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = stringResource(R.string.photo_gallery_selected_description),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary)
                        .padding(2.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
            // This box is declared after the image and overlay, so it draws on top of them. The
            // outer 32dp circle is the touch target, and the inner 24dp disc is what shows. Its
            // own clickable takes taps here, so opening the viewer does not also toggle selection.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { viewerIndex.value = index },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = expandPhotoIcon,
                        contentDescription = stringResource(R.string.photo_gallery_expand_description),
                        modifier = Modifier.size(14.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}
