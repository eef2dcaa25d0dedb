package com.telvino.app.journal

import com.telvino.app.data.db.PendingPhotoAdd
import com.telvino.app.data.db.discardPendingPhotos

/** Discards the pending photo adds the user chose to drop. */
suspend fun JournalViewModel.discardPendingPhotoAdds(discarded: List<PendingPhotoAdd>) {
    // An empty list is passed on as is, with no early return.
    repository.discardPendingPhotos(discarded)
}
