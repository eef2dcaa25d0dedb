/*
 * Chooses which photos to offer for a journal entry: media-store photos taken within a given time
 * range, or every photo in the gallery, depending on the picker scope.
 */
package com.telvino.app.journal

import android.net.Uri

import com.telvino.app.data.photo.MediaStorePhotoQuery
import com.telvino.app.data.photo.PhotoPickerScope

import java.time.Instant

suspend fun JournalViewModel.photoCandidateQuery(
    scope: PhotoPickerScope,
    startedAt: Instant?,
    endedAt: Instant?
): List<Uri> = when (scope) {
    // TRACK_DATES needs both instants; a null start or end throws here instead of widening the
    // search.
    PhotoPickerScope.TRACK_DATES -> MediaStorePhotoQuery.findInRange(
        cr = contentResolver,
        startMillis = startedAt!!.toEpochMilli(),
        endMillis = endedAt!!.toEpochMilli()
    )
    PhotoPickerScope.WHOLE_GALLERY -> MediaStorePhotoQuery.findAll(contentResolver)
}
