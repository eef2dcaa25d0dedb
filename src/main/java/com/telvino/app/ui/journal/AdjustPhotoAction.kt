package com.telvino.app.ui.journal

import com.telvino.app.data.db.LoggedTrackPhotoEntity

/**
 * [Function0] pairing an adjust-callback with its photo.
 */
internal class AdjustPhotoAction(
    private val onAdjustPhotoClick: (LoggedTrackPhotoEntity) -> Unit,
    private val photo: LoggedTrackPhotoEntity,
) : Function0<Unit> {
    /**
     * Not a data class, so instances for the same photo compare by identity.
     */
    override fun invoke() { onAdjustPhotoClick(photo) }
}
