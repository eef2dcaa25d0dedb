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
fun PhotoItemContent(
    items: List<LoggedTrackPhotoEntity>,
    onPhotoClick: (Int) -> Unit,
    onAdjustPhotoClick: (LoggedTrackPhotoEntity) -> Unit,
    onDeletePhotoClick: (LoggedTrackPhotoEntity) -> Unit,
    isEditing: androidx.compose.runtime.MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val it = items[index]
    val editing = isEditing.value
    val onClick = remember(onPhotoClick, index) { PhotoClickAction(onPhotoClick, index) }
    val onAdjust = remember(onAdjustPhotoClick, it) { AdjustPhotoAction(onAdjustPhotoClick, it) }
    val onDelete = remember(onDeletePhotoClick, it) { DeletePhotoAction(onDeletePhotoClick, it) }
    PhotoThumbnail(
        photo = it,
        editing = editing,
        onClick = onClick,
        onAdjustClick = onAdjust,
        onDeleteClick = onDelete,
    )
}
