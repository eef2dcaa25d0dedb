package com.telvino.app.ui.journal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telvino.app.data.db.LoggedTrackPhotoEntity

/**
 * `itemContent` body for a single photo thumbnail.
 *
 * The click, adjust and delete callbacks are remembered per photo so the
 * thumbnail gets stable `() -> Unit` instances across recompositions.
 */
fun photoItemContent(
    items: List<LoggedTrackPhotoEntity>,
    onPhotoClick: (Int) -> Unit,
    onAdjustPhotoClick: (LoggedTrackPhotoEntity) -> Unit,
    onDeletePhotoClick: (LoggedTrackPhotoEntity) -> Unit,
    isEditing: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val photo = items[index]
    val editing = isEditing.value
    val onClick = remember(onPhotoClick, index) { PhotoClickAction(onPhotoClick, index) }
    val onAdjust = remember(onAdjustPhotoClick, photo) { AdjustPhotoAction(onAdjustPhotoClick, photo) }
    val onDelete = remember(onDeletePhotoClick, photo) { DeletePhotoAction(onDeletePhotoClick, photo) }
    PhotoThumbnail(
        photo = photo,
        editing = editing,
        onClick = onClick,
        onAdjustClick = onAdjust,
        onDeleteClick = onDelete,
    )
}
