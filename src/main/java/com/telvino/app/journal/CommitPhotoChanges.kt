package com.telvino.app.journal

import android.app.Application
import com.telvino.app.R
import com.telvino.app.data.db.LoggedTrackEntity
import com.telvino.app.data.db.PendingPhotoAdd
import com.telvino.app.data.db.PhotoPositionUpdate
import com.telvino.app.data.operations.ExclusiveOperation
import com.telvino.app.data.operations.ExclusiveOperations
import com.telvino.app.data.photo.PhotoAdjustments
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Commits the queued photo changes on Dispatchers.IO without being cancellable, then clears the
 * pending photo state, reports the number of failed photos and republishes the entry's tags.
 *
 * The exclusive PHOTO_COMMIT operation is always released at the end, even on failure.
 */
internal suspend fun commitPhotoChanges(
    inFlightPaths: List<String>,
    viewModel: JournalViewModel,
    tags: Set<String>,
    entry: LoggedTrackEntity,
    note: String,
    onFinished: () -> Unit,
    previousTags: Set<String>,
    photoWork: Int,
    deletions: Set<Long>,
    savedAdjustments: Map<Long, PhotoAdjustments>,
    savedCaptions: Map<Long, String>,
    savedShownOnMap: Map<Long, Boolean>,
    savedPositions: Map<Long, PhotoPositionUpdate>,
    additions: List<PendingPhotoAdd>,
) {
    try {
        // NonCancellable lets the photo writes run to completion even if the caller is cancelled,
        // so a commit is not cut off halfway.
        val failedPhotos = withContext(NonCancellable + Dispatchers.IO) {
            TrackEditsWriter(
                tags, previousTags, viewModel, entry, note,
                photoWork, deletions, savedAdjustments, savedCaptions, savedShownOnMap,
                savedPositions, additions,
            ).write()
        }
        // These paths are no longer being committed.
        JournalViewModel.transitPathsBeingCommitted.removeAll(inFlightPaths.toSet())
        // Pending state is cleared only after the commit returns; if it throws, the queued changes
        // stay in place.
        viewModel._photoOperationProgress.value = null
        viewModel._pendingPhotoDeletions.value = emptySet()
        viewModel._pendingPhotoAdds.value = emptyList()
        viewModel._pendingPhotoAdjustments.value = emptyMap()
        viewModel._pendingPhotoCaptions.value = emptyMap()
        viewModel._pendingPhotoShownOnMap.value = emptyMap()
        viewModel._pendingPhotoPositions.value = emptyMap()
        viewModel._photoPlacementTarget.value = null
        viewModel.photoPlacementEntrySnapshot = null
        // With no failures, any earlier error message is left as it is; failedPhotos both picks
        // the plural form and fills its placeholder.
        if (failedPhotos > 0) {
            viewModel._photoError.value =
                viewModel.getApplication<Application>().resources.getQuantityString(
                    R.plurals.journal_error_photo_save_failed, failedPhotos, failedPhotos,
                )
        }
        // Republish the tags, then refresh the displayed entry.
        viewModel._currentTags.value = tags.toList()
        // Only this entry's key is replaced; the tags of other tracks in the map are kept.
        viewModel._tagsByTrackId.value = viewModel._tagsByTrackId.value + (entry.id to tags.toList())
        viewModel.refreshCurrentEntry(entry.id, note)
        onFinished()
    } finally {
        ExclusiveOperations.finish(ExclusiveOperation.PHOTO_COMMIT)
    }
}
