/*
 * A TrackEditsWriter holds one save's snapshot of edits, and write applies them once. It diffs the
 * tags, stores the note, and then runs the repository's photo steps in sequence. After each
 * committed step, it publishes COMMIT progress on the view model. The result counts the photo
 * additions that failed, while errors from the tag and note writes propagate to the caller.
 */
package com.telvino.app.journal

import android.util.Log
import com.telvino.app.data.db.LoggedTrackEntity
import com.telvino.app.data.db.PendingPhotoAdd
import com.telvino.app.data.db.PhotoPositionUpdate
import com.telvino.app.data.db.commitPendingPhotos
import com.telvino.app.data.photo.PhotoAdjustments

/**
 * Applique les changements texte (tags, note) puis la pile photo enregistrée.
 * Les changements photo sont appliqués dans un ordre fixe, chaque étape attendue
 * avant la suivante.
 */
internal class TrackEditsWriter(
    private val tags: Set<String>,
    private val previousTags: Set<String>,
    private val model: JournalViewModel,
    private val entry: LoggedTrackEntity,
    private val note: String,
    private val photoWork: Int,
    private val deletions: Set<Long>,
    private val savedAdjustments: Map<Long, PhotoAdjustments>,
    private val savedCaptions: Map<Long, String>,
    private val savedShownOnMap: Map<Long, Boolean>,
    private val savedPositions: Map<Long, PhotoPositionUpdate>,
    private val additions: List<PendingPhotoAdd>,
) {
    /**
     * On success, the failure count is whatever commitPendingPhotos reports for the additions.
     */
    suspend fun write(): Int {
        // Tags in both sets stay untouched: previous {a, b} and new {b, c} add c and remove a.
        val tagsToAdd = tags - previousTags
        val tagsToRemove = previousTags - tags
        // Text changes run outside the try, so their errors reach the caller.
        for (tag in tagsToAdd) model.repository.addTag(entry.id, tag)
        for (tag in tagsToRemove) model.repository.removeTag(entry.id, tag)
        // The note is written on every save, even when it is unchanged.
        model.repository.updateNote(entry.id, note)
        var photoFailures = 0
        // Without photo work, no progress is published and 0 is returned.
        if (photoWork > 0) {
            var completed = 0
            // One counter is shared by all six steps, so progress climbs toward photoWork across
            // the whole save.
            val reportCommitProgress = {
                completed += 1
                model._photoOperationProgress.value = PhotoOperationProgress(
                    phase = PhotoOperationPhase.COMMIT,
                    done = completed,
                    total = photoWork
                )
            }
            try {
                // A step that throws skips every later step and the photo list refresh.
                model.repository.deletePhotos(deletions, onStepCommitted = reportCommitProgress)
                model.repository.updatePhotoAdjustments(savedAdjustments, onStepCommitted = reportCommitProgress)
                model.repository.updatePhotoCaptions(savedCaptions, onStepCommitted = reportCommitProgress)
                model.repository.updatePhotoShownOnMap(savedShownOnMap, onStepCommitted = reportCommitProgress)
                model.repository.updatePhotoPositions(savedPositions, onStepCommitted = reportCommitProgress)
                photoFailures = model.repository.commitPendingPhotos(
                    entry.id, additions,
                    onStepCommitted = reportCommitProgress
                )
                // The photos are reloaded only after every step has succeeded, so _currentPhotos
                // then includes the new additions as stored rows.
                model._currentPhotos.value = model.repository.listPhotos(entry.id)
            } catch (t: Throwable) {
                Log.e("JournalViewModel", "Échec de l'enregistrement des photos", t)
                // Any thrown error counts every pending addition as failed, whatever steps had
                // already committed.
                photoFailures = additions.size
            }
        }
        return photoFailures
    }
}
