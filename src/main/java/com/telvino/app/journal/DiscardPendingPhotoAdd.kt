package com.telvino.app.journal

import com.telvino.app.data.db.PendingPhotoAdd
import com.telvino.app.data.db.discardPendingPhotos

/** Discards a single pending photo add. */
fun JournalViewModel.discardPendingPhotoAdd(pendingAdd: PendingPhotoAdd) {
    // Reuses the batch discard by wrapping the single add in a list.
    repository.discardPendingPhotos(listOf(pendingAdd))
}
