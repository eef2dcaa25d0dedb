package com.telvino.app.ui.journal

import com.telvino.app.data.db.LoggedTrackPhotoEntity

/**
 * [Function0] pairing a delete-callback with its photo.
 */
internal class DeletePhotoAction(
    private val onDeletePhotoClick: (LoggedTrackPhotoEntity) -> Unit,
    private val photo: LoggedTrackPhotoEntity,
) : Function0<Unit> {
    /**
     * Not a data class, so instances for the same photo compare by identity.
     */
    override fun invoke() { onDeletePhotoClick(photo) }
}
